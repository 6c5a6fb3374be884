/*
 * Checks Main's answers by running its testFile on parsed problem files and comparing what it
 * prints. The answer helper builds a Decision from a formula and a problem file. It then swaps
 * System.out for an in-memory buffer around the call and returns the captured text. The tests
 * cover YES and NO answers, MAYBE when the one-second timeout runs out or the system is outside
 * the class, and how getNRules reads a rule-count range.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import decision.Decision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

import parser.FormulaParser;
import parser.Parser;

public class MainTest {

	/** Decides the formula on the problem file as Main does and returns what testFile printed. */
	private static String answer(String formula, String path, int timeout) throws Exception {
		Parser parser = new Parser();
		parser.parseTestFile(path);
		Decision decision = new Decision(new FormulaParser().parseFormula(formula), parser.getTRSs(), parser.getSignature());
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.testFile(decision, timeout);
		} finally {
			// Restoring in finally keeps a throwing testFile from leaving later tests writing into
			// this buffer.
			System.setOut(out);
		}
		// Trimming drops the trailing line break, so the result compares equal to a bare word such
		// as "NO".
		return buffer.toString().trim();
	}

	@Test
	public void decideModeAnswers() throws Exception {
		assertEquals("NO", answer("CR", "examples/fork.trs", 60));
		assertEquals("YES", answer("SN", "examples/fork.trs", 60));
	}

	@Test
	public void timeoutGivesMaybe() throws Exception {
		long start = System.currentTimeMillis();
		assertEquals("MAYBE", answer("forall x, y, z (x join y & y join z => x join z)", "examples/ground-only.trs", 1));
		// Integer division truncates, so 5999 ms counts as 5 seconds and passes, while 6000 ms
		// fails.
		long seconds = (System.currentTimeMillis() - start) / 1000;
		if (seconds > 5) {
			fail("the timeout was not kept: " + seconds + " s");
		}
	}

	@Test
	public void systemOutsideTheClassGivesMaybe() throws Exception {
		// The right-hand side is a variable, so the system is not right-ground.
		File file = File.createTempFile("main", ".trs");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write("(VAR x) (RULES a -> x)");
		}
		assertEquals("MAYBE", answer("CR", file.getPath(), 60));
	}

	@Test
	public void numberOfRules() {
		// One number, with surrounding spaces, gives equal lower and upper bounds; a dash or a
		// single space separates two bounds.
		assertEquals(new Pair<Integer, Integer>(2, 2), Main.getNRules(" 2 "));
		assertEquals(new Pair<Integer, Integer>(1, 3), Main.getNRules("1-3"));
		assertEquals(new Pair<Integer, Integer>(1, 3), Main.getNRules("1 3"));
		// Each malformed range must raise a RuntimeException; returning normally fails the test.
		for (String bad : new String[] { "", "two", "1-", "1 2 3" }) {
			try {
				Main.getNRules(bad);
				fail("accepted " + bad);
			} catch (RuntimeException e) {
				// expected
			}
		}
	}
}
