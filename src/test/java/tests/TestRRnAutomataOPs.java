/*
 * Checks, for every regular file under two directory trees, that an RR automaton for the file's
 * rewrite relation intersected with its own complement accepts nothing. Each file's TRSs are
 * merged into one union TRS. The automaton is cloned before complementing, because complement and
 * intersect change the automaton they are called on. A non-empty result fails the test through
 * Assert.fail.
 */
package tests;

import automata.BaseAutomata;
import automata.RRnAutomaton;

import formulas.RelationType;

import funs.Signature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import main.Printing;
import main.Utils;

import org.junit.Assert;
import org.junit.Test;

import parser.Parser;

import trss.TRS;

public class TestRRnAutomataOPs
{

    @Test
    public void testComplementIntersect()
    {
        Printing.setOption(Printing.Option.PURE);

        try
        {
            Files.walk(Paths.get("C:\\Users\\tester\\Desktop\\FORT\\COPS"))
                    .forEach(filePath -> {
                        if (Files.isRegularFile(filePath))
                        {
                            // A failure here surfaces as an AssertionError, which is not caught
                            // below, so it propagates out of forEach and ends the test.
                            testComplementIntersectHelper(filePath);
                        }
                    });

            Files.walk(Paths.get("C:\\Users\\tester\\Desktop\\FORT\\TPDB"))
                    .forEach(filePath -> {
                        if (Files.isRegularFile(filePath))
                        {
                            testComplementIntersectHelper(filePath);
                        }
                    });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void testComplementIntersectHelper(Path filePath)
    {
        System.out.println(filePath);
        Parser parser = new Parser();
        try
        {
            // A parse error is only printed, and the automaton check still runs on whatever the
            // parser holds.
            parser.parseTestFile(filePath.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            TRS trs = Utils.getUnionTRS(parser.getTRSs());
            Signature sig = parser.getSignature();

            RRnAutomaton a = BaseAutomata.getAutomaton(trs, sig, RelationType.RRel);

            // Cloning keeps a unchanged, since complement modifies notA in place.
            RRnAutomaton notA = a.clone();
            notA.complement(sig);

            // Overwrites a with the intersection, so a no longer holds the original automaton.
            a.intersect(notA, sig.onlyConstants());

            if (a.hasNonEmptyLanguage())
            {
                Assert.fail("Intersection of a and ~a should have emtpy "
                        + "language!");
            }
            System.out.println("Successfully tested a & ~a!");

            // Reached only when the emptiness check passes.
            BaseAutomata.deleteAutomata(trs, sig);
        }
        catch (InterruptedException e)
        {
            System.out.println("Got interrupted!");
        }
    }
}
