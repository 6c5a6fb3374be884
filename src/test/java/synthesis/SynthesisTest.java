/*
 * Runs synthesis from .synth files and from directly built Synthesis objects. Each result is then
 * checked by deciding the requested formula again on the returned systems and signature. Temporary
 * problem files are written by the file helper and removed when the JVM exits. Further tests check
 * that a search over an endless signature generator still ends, and that worker threads stop after
 * the first result. They also check that an unsatisfiable bound set ends with
 * NoSuchElementException.
 */
package synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import decision.Decision;

import formulas.Formula;

import funs.FiniteGen;
import funs.InfiniteGen;
import funs.Signature;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import main.Pair;

import org.junit.Test;

import parser.FormulaParser;
import parser.Parser;

import trss.TRS;

public class SynthesisTest {

	private static File file(String text) throws Exception {
		File file = File.createTempFile("synthesis", ".synth");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
		return file;
	}

	private static boolean holds(String formula, Pair<List<TRS>, Signature> result) throws Exception {
		// A fresh Decision gives a check that does not depend on how synthesis reached its answer.
		return new Decision(new FormulaParser().parseFormula(formula), result.getFirst(), result.getSecond()).call();
	}

	@Test
	public void synthesizesFromFile() throws Exception {
		Pair<List<TRS>, Signature> result = new Parser().parseSynthFile("examples/peak.synth").synthesize();
		// The first synthesized system from the peak example must hold exactly two rules.
		assertEquals(2, result.getFirst().get(0).size());
		assertFalse(holds("WCR", result));

		String withVariables = "(FORMULA CR & ~SN & ~(exists x (x -> x))) (FUN a:0, f:1) (VARIABLES 1) (RULES 1-2) (SIZE 3)";
		result = new Parser().parseSynthFile(file(withVariables).getPath()).synthesize();
		assertTrue(holds("CR & ~SN & ~(exists x (x -> x))", result));
	}

	@Test
	public void fixedSignatureWithOpt() throws Exception {
		Parser parser = new Parser();
		parser.parseUnsortedSignature("a : 0, b : 0, c : 0");
		Formula formula = new FormulaParser().parseFormula("~UNC & SN");
		Pair<List<TRS>, Signature> result = new Synthesis(formula, new FiniteGen(parser.getSignature()), 1, 2, 0, 1, -1, true, true).synthesize();
		// The result's signature keeps all three constants given to the FiniteGen.
		assertEquals(3, result.getSecond().getFuns().size());
		assertTrue(holds("~UNC & SN", result));
	}

	/**
	 * The JUnit timeout fails the test if synthesize has not returned within 60 seconds.
	 */
	@Test(timeout = 60000)
	public void optEndsOnAnEndlessGenerator() throws Exception {
		// later signatures only give larger search ids, so they are not explored
		Formula formula = new FormulaParser().parseFormula("~WCR");
		Pair<List<TRS>, Signature> result = new Synthesis(formula, new InfiniteGen(List.of(0)), 2, 2, 0, 1, -1, false, true).synthesize();
		assertTrue(holds("~WCR", result));
	}

	@Test
	public void firstResultStopsTheWorkers() throws Exception {
		// Snapshot of live threads, so that only threads started by synthesize are checked below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Formula formula = new FormulaParser().parseFormula("~WCR");
		new Synthesis(formula, new InfiniteGen(List.of(0)), 2, 2, 0, 1, -1, false, false).synthesize();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && !t.isDaemon()) {
				// Each new thread gets up to five seconds to finish before it is reported as still
				// running.
				t.join(5000);
				assertFalse(t.getName() + " still runs", t.isAlive());
			}
	}

	@Test(expected = NoSuchElementException.class)
	public void noSystemWithinTheBounds() throws Exception {
		new Parser().parseSynthFile(file("(FORMULA ~CR) (FUN a:0, b:0) (VARIABLES 0) (RULES 1) (SIZE 1)").getPath()).synthesize();
	}
}
