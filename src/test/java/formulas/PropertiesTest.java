package formulas;

import static org.junit.Assert.assertEquals;

import decision.Decision;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import parser.FormulaParser;
import parser.Parser;

/**
 * Decides the properties on small systems whose answers are known by hand.
 */
public class PropertiesTest {

	/** a -> b, a -> c */
	private static final String FORK = "examples/fork.trs";
	/** f(x) -> a, a -> b */
	private static final String COLLAPSE = "examples/collapse.trs";
	/** a -> a */
	private static final String LOOP = "examples/loop.trs";
	/** a -> f(a) */
	private static final String GROW = "examples/grow.trs";

	private static boolean decide(String file, String formula) throws Exception {
		Parser parser = new Parser();
		parser.parseTestFile(file);
		Formula f = new FormulaParser().parseFormula(formula);
		return new Decision(f, parser.getTRSs(), parser.getSignature()).call();
	}

	private static String write(String problem) throws Exception {
		File file = File.createTempFile("props", ".trs");
		file.deleteOnExit();
		Files.writeString(file.toPath(), problem);
		return file.getPath();
	}

	private static void check(String file, boolean expected, String... formulas) throws Exception {
		for (String formula : formulas)
			assertEquals(file + ": " + formula, expected, decide(file, formula));
	}

	@Test
	public void confluence() throws Exception {
		check(FORK, false, "CR", "GCR", "forall x (CR(x))", "WCR", "GWCR", "forall x (WCR(x))");
		check(COLLAPSE, true, "CR", "GCR", "forall x (CR(x))", "WCR", "exists x (~WCR(x)) | CR");
		// h(x, e) has the normal forms d and h(x, b) only for a variable x
		check("examples/ground-only.trs", true, "GCR");
		check("examples/ground-only.trs", false, "CR");
		check("examples/sorted.trs", true, "GCR");
		check("examples/sorted.trs", false, "CR");
	}

	@Test
	public void termination() throws Exception {
		check(FORK, true, "SN", "WN", "forall x (SN(x))", "forall x (WN(x))");
		check(LOOP, false, "SN", "WN", "exists x (SN(x) | WN(x))");
		check(GROW, false, "SN", "WN", "forall x (Fin(->*, x))");
		check(GROW, true, "forall x (Fin(->e, x))", "forall x (Fin((->e | =), x))");
		check(LOOP, true, "forall x (Fin(->*, x))");
		// a has the normal form b and infinitely many reducts, c loops alone
		String p = write("(RULES a -> g(a) a -> b c -> c)");
		check(p, true, "exists x (~SN(x) & WN(x))", "exists x (~WN(x) & Fin(->*, x))");
		check(p, false, "exists x (SN(x) & ~WN(x))", "exists x (~WN(x) & ~Fin(->*, x))");
	}

	@Test
	public void normalForms() throws Exception {
		check(FORK, true, "exists x (NF(x))", "exists x (~NF(x))");
		check(FORK, false, "forall x (NF(x))");
		check(GROW, false, "exists x (NF(x))");
		check(FORK, false, "UN", "UNC", "GUNC", "NFP", "GNFP", "forall x (NFP(x))", "UN(->e)", "GUN(-||->)");
		check(COLLAPSE, true, "UN", "UNC", "GUNC", "NFP", "GNFP", "forall x (NFP(x))", "forall x (UN(x))");
		// c <- f(x) -> d only for a variable x of the sort s without ground terms
		check("examples/sorted.trs", true, "GUNC", "GUN", "GNFP");
		check("examples/sorted.trs", false, "UNC", "UN", "NFP");
		check(FORK, true, "UN(->be)", "GUN(->be)");
		// f(a) -> b, f(a) -> f(c): two normal forms, but one ->e-normal form; f(f(a)) ->be f(b), f(f(c))
		String p = write("(VAR x) (RULES f(a) -> b a -> c)");
		check(p, false, "UN", "UN(-||->)", "GUN(->)", "NFP", "UN(->be)");
		check(p, true, "UN(->e)", "GUN(->e)", "forall x (UN(->e, x))", "exists x (~UN(->be, x))");
	}

	@Test
	public void strongConfluence() throws Exception {
		check(FORK, false, "SCR", "SCR(->e)", "SCR(-||->)", "GSCR(->)", "forall x (SCR(->, x))");
		// no step below the root
		check(FORK, true, "SCR(->be)", "GSCR(->be)");
		check(COLLAPSE, true, "SCR", "GSCR", "forall x (SCR(x))");
		// f(a) ->be f(b), f(a) ->be f(c) close by root steps only
		String p = write("(VAR x) (RULES a -> b a -> c f(b) -> d f(c) -> d)");
		check(p, false, "SCR(->be)", "SCR", "SCR(->e)");
		// the peak b <- a -> c closes by b -> c and c = c, not in one step each
		p = write("(RULES a -> b a -> c b -> c)");
		check(p, true, "SCR(->e)", "SCR", "GSCR(->e)", "forall x (SCR(-||->, x))");
		check(p, false, "diamond(->e)");
	}

	@Test
	public void diamond() throws Exception {
		check(FORK, false, "diamond(-||->)", "Gdiamond(->)", "forall x (diamond(x))", "diamond((-> | ->e))");
		check(LOOP, true, "diamond", "diamond(-||->)", "Gdiamond((-> | ->e))", "forall x (diamond((->e & ->), x))");
		// every reduct has a step to b
		String p = write("(RULES a -> b b -> b a -> c c -> b)");
		check(p, true, "diamond", "diamond(-||->)", "Gdiamond(->e)", "forall x (diamond((->e | ->be), x))");
	}
}
