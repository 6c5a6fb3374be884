/*
 * Checks signatures built by the parser, symbol lookup that creates missing symbols, signature
 * generators built from pattern strings, and the inference of most general sorts from rules. Most
 * tests need example files under examples/, or a temporary file that is deleted once parsed.
 */
package funs;

import static org.junit.Assert.*;

import decision.UnsupportedTRSException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import main.Utils;

import org.junit.Test;

import parser.Parser;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

import trss.Rule;
import trss.TRS;

public class SignatureTest {

	private static Parser parse(String file) throws Exception {
		Parser p = new Parser();
		p.parseTestFile(file);
		return p;
	}

	/**
	 * Builds a generator straight from a pattern string, without any system file.
	 */
	private static SignatureGenerator gen(String text) {
		Parser p = new Parser();
		p.parseSignatureGenerator(text);
		return p.getSignatureGenerator();
	}

	@Test
	public void parsesExamples() throws Exception {
		Signature sorted = parse("examples/sorted.trs").getSignature();
		// Sorted symbols print with their sorts, unsorted ones with their arity, and an unsorted
		// system has the neutral sort as its only basic sort.
		assertEquals("f : s -> t\nc : t\nd : t", sorted.toString());
		assertEquals(Set.of(new AtomType("s"), new AtomType("t")), sorted.getBasicSorts());
		Signature fork = parse("examples/fork.trs").getSignature();
		assertEquals("a : 0\nb : 0\nc : 0", fork.toString());
		assertEquals(Set.of(NeutralType.getType()), fork.getBasicSorts());
		assertEquals(1, parse("examples/grow.trs").getSignature().getFun("f").getArity());
		try {
			// A nonlinear system is refused while parsing.
			parse("examples/nonlinear.trs");
			fail();
		} catch (UnsupportedTRSException e) {
		}
	}

	@Test
	public void lookupRules() {
		Signature sig = new Signature();
		// Missing symbols are created on demand; asking again with another arity, or asking for
		// the binary f as a constant, throws.
		assertEquals(2, sig.getSortedFunForced("f", 2).getArity());
		assertEquals("a", sig.tryGetConstant("a").getName());
		try {
			sig.getSortedFunForced("f", 1);
			fail();
		} catch (RuntimeException e) {
		}
		try {
			sig.tryGetConstant("f");
			fail();
		} catch (RuntimeException e) {
		}
		// Once a sorted symbol is present, an unknown constant yields null and is not created, so
		// the count 3 is f, a and c.
		sig.addFun(new FunSymbol("c", new AtomType("s")));
		assertNull(sig.tryGetConstant("x"));
		assertEquals(3, sig.getFuns().size());
	}

	@Test
	public void generators() {
		// The pattern gives arity 0 once, then 1 and 2 repeated; each next adds exactly one symbol
		// and keeps the earlier ones.
		SignatureGenerator g = gen("(0)(1 2)*");
		assertTrue(g instanceof CombinedGen);
		Signature prev = new Signature();
		int[] arities = {0, 1, 2, 1, 2};
		for (int arity : arities) {
			Signature sig = g.next();
			assertEquals(arity, sig.getLastFun().getArity());
			assertEquals(prev.getFuns().size() + 1, sig.getFuns().size());
			assertTrue(sig.getFuns().containsAll(prev.getFuns()));
			prev = sig;
		}
		// The starred group repeats, so more signatures follow.
		assertTrue(g.hasNext());
		assertTrue(gen("(0 1)*") instanceof InfiniteGen);
		assertTrue(gen("") instanceof StandardGen);
		assertEquals("empty signature", gen("()").next().toString());
		g = gen("(0 1 2)");
		assertTrue(g instanceof FiniteGen);
		// With a fixed signature, the finite generator returns all three symbols in one signature
		// and then reports that none remain.
		g.setFixedSig();
		assertEquals(3, g.next().getFuns().size());
		assertFalse(g.hasNext());
		// A non-numeric arity and text after a group are both rejected.
		for (String bad : new String[] {"(a)", "(1 2)x"}) {
			try {
				gen(bad);
				fail(bad);
			} catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void mostGeneralSorts() throws Exception {
		Path file = Files.createTempFile("mg", ".trs");
		Files.writeString(file, "(VAR x y) (RULES f(x) -> a g(y) -> b)");
		Parser p = parse(file.toString());
		Files.delete(file);
		Map<String, Sort> mg = Utils.getMostGeneralMap(p.getSignature(), p.getTRSs().get(0));
		// f(x) -> a ties f's result sort to a's sort and g(y) -> b ties g's to b's; nothing joins
		// the two, nor a with f's argument.
		assertEquals(mg.get("a"), mg.get("f").getRhs());
		assertEquals(mg.get("b"), mg.get("g").getRhs());
		assertNotEquals(mg.get("a"), mg.get("b"));
		assertNotEquals(mg.get("a"), mg.get("f").getArgs()[0]);
		Signature sig = new Signature();
		for (FunSymbol f : p.getSignature().getFuns()) {
			// Rebuilds the signature with the inferred sorts and retypes the rules so the sorts of
			// both sides can be checked.
			sig.addFun(new FunSymbol(f.getName(), mg.get(f.getName())));
		}
		TRS typed = Utils.getCorrespondingTRSs(p.getTRSs(), sig).get(0);
		Rule r0 = typed.getRules().get(0), r1 = typed.getRules().get(1);
		assertEquals(mg.get("a"), r0.getLhs().getSort());
		assertEquals(mg.get("b"), r1.getRhs().getSort());
		// Four basic sorts remain: the argument sorts of f and of g, and the two result classes
		// {f, a} and {g, b}.
		assertEquals(4, sig.getBasicSorts().size());
	}
}
