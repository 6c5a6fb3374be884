/*
 * Runs as a JUnit test that checks the GCR formula against each regular file under a directory
 * tree. For each file it parses the rewrite systems and signature, builds a Decision, runs
 * Main.testFile with the fixed timeout, and prints the elapsed milliseconds. An exception from one
 * file is printed and the walk moves on, so per-file failures do not fail the test.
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

public class TestProperties
{

    /**
     * Passed unchanged to Main.testFile for each file.
     */
    private final int timeout = 60;


    @Test
    public void testGCR ()
    {
        // Fixes plain-text output so that rules print with " -> ".
        Printing.setOption(Printing.Option.PURE);

        Formula formula = new FormulaParser().parseFormula("GCR");

        testFormulaOnDB(formula);
    }

    private void testFormulaOnDB(Formula formula)
    {
        try
        {
            Files.walk(Paths.get("C:\\Users\\tester\\Desktop\\FORT\\TPDB"))
                    .forEach(filePath -> {
                        // Directories are skipped. Only regular files are parsed.
                        if (Files.isRegularFile(filePath))
                        {
                            try
                            {
                                testFile(formula, filePath);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void testFile(Formula formula, Path filePath)
            throws IOException, UnsupportedTRSException
    {
        Parser parser = new Parser();
        System.out.println("Test file " + filePath + ":");
        parser.parseTestFile(filePath.toString());

        List<TRS> trss = parser.getTRSs();
        Signature sig = parser.getSignature();

        Decision decision = new Decision(formula, trss, sig);

        // The timing covers only Main.testFile, not the parsing or the Decision construction.
        long start = System.currentTimeMillis();
        Main.testFile(decision, timeout);
        long end = System.currentTimeMillis();
        System.out.println("time: " + (end - start) + " ms\n");
    }


}
