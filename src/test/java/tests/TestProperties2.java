/*
 * Runs the GCR formula check over each regular file in a directory tree, much like a sibling test.
 * Here a parse failure with UnsupportedTRSException is printed and the Decision is still built
 * from whatever the parser holds. Any exception thrown while testing a file is reported only as
 * the line "MAYBE", with no stack trace. Elapsed time for each Main.testFile call is printed in
 * milliseconds.
 */
package tests;

import decision.Decision;
import decision.UnsupportedTRSException;

import formulas.Formula;

import funs.Signature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import main.Main;
import main.Printing;

import org.junit.Test;

import parser.FormulaParser;
import parser.Parser;

import trss.TRS;

public class TestProperties2
{

    /**
     * Handed unchanged to Main.testFile.
     */
    private final int timeout = 60;


    @Test
    public void testGCR ()
    {
        // Selects plain-text output, so rules print with " -> ".
        Printing.setOption(Printing.Option.PURE);

        Formula formula = new FormulaParser().parseFormula("GCR");

        testFormulaOnDB(formula);
    }

    private void testFormulaOnDB(Formula formula)
    {
        try
        {
            Files.walk(Paths.get("C:\\Users\\tester\\Desktop\\AGCP"))
                    .forEach(filePath -> {
                        if (Files.isRegularFile(filePath))
                        {
                            try
                            {
                                testFile(formula, filePath);
                                System.exit(0);
                            }
                            catch (Exception e)
                            {
                                // The exception itself is discarded and only this marker is
                                // printed.
                                System.out.println("MAYBE");
                            }
                        }
                    });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void testFile(Formula formula, Path filePath) throws IOException
    {
        Parser parser = new Parser();
        System.out.println("Test file " + filePath + ":");
        try
        {
            // Parse failures of this kind do not stop the method: the TRSs and signature below
            // come from the same parser regardless.
            parser.parseTestFile(filePath.toString());
        }
        catch (UnsupportedTRSException e)
        {
            e.printStackTrace();
        }

        List<TRS> trss = parser.getTRSs();
        Signature sig = parser.getSignature();

        Decision decision = new Decision(formula, trss, sig);

        // Measures only the decision run, not the parsing.
        long start = System.currentTimeMillis();
        Main.testFile(decision, timeout);
        long end = System.currentTimeMillis();
        System.out.println("time: " + (end - start) + " ms\n");
    }


}
