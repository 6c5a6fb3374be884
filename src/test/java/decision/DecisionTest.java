/*
 * Decides first-order formulas over small ground systems through Decision, after parse writes the
 * system text to a temporary file. Each test pairs one system with formulas whose truth follows
 * from hand reasoning, given in the comments. The last two tests check that unsupported systems
 * raise UnsupportedTRSException and that informOfResult can stop a decision before it runs.
 */
package decision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;

import org.junit.Test;

import funs.FunSymbol;
import parser.FormulaParser;
import parser.Parser;
import trss.FunTerm;
import trss.Variable;

public class DecisionTest {

	private static final String FORK = "(RULES a -> b a -> c)";
	private static final String LOOP = "(RULES a -> a)";
	private static final String COLLAPSE = "(VAR x) (RULES f(x) -> a a -> b)";

	/**
	 * The writer is closed by try-with-resources before parsing, so the file holds the whole text
	 * when it is read.
	 */
	private static Parser parse(String trs) throws Exception {
		File file = File.createTempFile("decision", ".trs");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) {
			w.write(trs);
		}
		Parser parser = new Parser();
		parser.parseTestFile(file.getPath());
		return parser;
	}

	private static Decision decision(String trs, String formula) throws Exception {
		Parser p = parse(trs);
		return new Decision(new FormulaParser().parseFormula(formula), p.getTRSs(), p.getSignature());
	}

	/**
	 * call runs the decision in the calling thread and returns its answer.
	 */
	private static boolean decide(String trs, String formula) throws Exception {
		return decision(trs, formula).call();
	}

	@Test
	public void implicationAndForall() throws Exception {
		assertTrue(decide(FORK, "forall x, y (x -> y => x ->* y)"));
		// f(b) -> a -> b, so f(b) ->* b holds without one step f(b) -> b.
		assertFalse(decide(COLLAPSE, "forall x, y (x ->* y => x -> y)"));
	}

	@Test
	public void existsOnOneVariable() throws Exception {
		// In FORK no term rewrites to itself, while LOOP has a -> a.
		assertFalse(decide(FORK, "exists x (x -> x)"));
		assertTrue(decide(LOOP, "exists x (x -> x)"));
	}

	@Test
	public void andNotRootSteps() throws Exception {
		// f(a) -> f(b) rewrites below the root and is no root step.
		assertTrue(decide(COLLAPSE, "exists x, y (x -> y & ~(x ->e y))"));
		// a root step of f(t) ends in a, a step below the root keeps f on top
		assertFalse(decide(COLLAPSE, "exists x, y (x ->be y & x ->e y)"));
	}

	@Test
	public void orSplitsSteps() throws Exception {
		assertTrue(decide(COLLAPSE, "forall x, y (x -> y => x ->e y | x ->be y)"));
		// f(a) -> f(b) is a step that is not at the root.
		assertFalse(decide(COLLAPSE, "forall x, y (x -> y => x ->e y)"));
	}

	@Test
	public void implicationBindsWeakest() throws Exception {
		// (SN | CR & SN) => CR, not SN | (CR & SN => CR)
		assertFalse(decide(FORK, "SN | CR & SN => CR"));
		// the same inside a relation argument: (~-> | ->e & ->e) => = relates a term to finitely many
		assertTrue(decide(COLLAPSE, "forall x (Fin((~-> | ->e & ->e => =), x))"));
	}

	@Test
	public void parallelAndClosures() throws Exception {
		assertTrue(decide(COLLAPSE, "forall x, y (x -||-> y => x ->* y)"));
		// The parallel step includes the empty step, so every term reaches itself.
		assertTrue(decide(FORK, "forall x (x -||-> x)"));
		assertTrue(decide(LOOP, "exists x (x ->+ x)"));
		assertFalse(decide(FORK, "exists x (x ->+ x)"));
		// A ->! reduct is a normal form, so it has no further step.
		assertTrue(decide(FORK, "forall x, y (x ->! y => ~(exists z (y -> z)))"));
		// COLLAPSE terminates, so every term reaches some normal form.
		assertTrue(decide(COLLAPSE, "forall x (exists y (x ->! y))"));
	}

	@Test
	public void inverseSwapsTracks() throws Exception {
		// x <- y means y -> x; with x ->* y too, FORK would need a cycle, and it has none.
		assertFalse(decide(FORK, "exists x, y (x <- y & x ->* y)"));
		assertTrue(decide(FORK, "forall x, y (x *<- y => y ->* x)"));
		assertTrue(decide(FORK, "forall x, y (x <-> y => x -> y | y -> x)"));
		// b <-> a holds through a -> b, yet b has no step to a.
		assertTrue(decide(FORK, "exists x, y (x <-> y & ~(x -> y))"));
	}

	@Test
	public void conversionJoinMeetEq() throws Exception {
		// b and c are convertible through a, but both are normal forms and so cannot be joined.
		assertTrue(decide(FORK, "exists x, y (x <->* y & ~(x join y))"));
		// Convertible terms here always share an ancestor, such as a above b and c.
		assertTrue(decide(FORK, "forall x, y (x <->* y => x meet y)"));
		assertTrue(decide(FORK, "forall x, y (x ->* y & y ->* x => x = y)"));
		assertFalse(decide(FORK, "exists x, y (x = y & ~(y = x))"));
	}

	@Test
	public void complementOfCylindrifiedOperandStaysWellFormed() throws Exception {
		// y -> z lacks the track of x: its padding must not let the complement accept ill-formed tuples
		assertTrue(decide("(VAR x) (RULES h(x, a) -> b a -> b)", "forall x, y, z (x -> y | ~(x -> y) | y -> z)"));
	}

	@Test
	public void unsupportedSystemsAreRefused() throws Exception {
		// A variable on a right side must be refused.
		try {
			decide("(VAR x) (RULES a -> x)", "exists x (x -> x)");
			fail("variable on the right");
		} catch (UnsupportedTRSException e) {
		}
		// The nonlinear rule g(x, x) -> a is added after parsing succeeded, so here the refusal
		// must come from Decision itself.
		Parser p = parse(COLLAPSE);
		FunSymbol g = new FunSymbol("g", 2);
		p.getTRSs().get(0).addRule(new FunTerm(g, new Variable(0), new Variable(0)), new FunTerm(new FunSymbol("a", 0)));
		try {
			new Decision(new FormulaParser().parseFormula("exists x (x -> x)"), p.getTRSs(), p.getSignature()).call();
			fail("nonlinear");
		} catch (UnsupportedTRSException e) {
		}
	}

	@Test
	public void informOfResultStopsLaterTasks() throws Exception {
		Parser p = parse(LOOP);
		Decision d = new Decision(new FormulaParser().parseFormula("exists x (x -> x)"), p.getTRSs(),
				p.getSignature(), null, BigInteger.valueOf(5));
		// A result from 7, above this decision's 5, returns false and leaves the decision running;
		// one from 3 returns true, and afterwards call answers false at once.
		assertFalse(d.informOfResult(BigInteger.valueOf(7)));
		assertTrue(d.call());
		assertTrue(d.informOfResult(BigInteger.valueOf(3)));
		// stopped before it runs: answers at once without deciding
		assertEquals(false, d.call());
	}
}
