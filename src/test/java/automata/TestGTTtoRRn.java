/*
 * Checks relation automata by comparing them with rewriting done directly on terms. parse fills
 * the trs and sig fields, which every other helper reads, so it must run first. terms enumerates
 * ground terms up to a depth; expected builds the reference set of t with s R t from root, below,
 * parStep and the bounded closure plus; run and accepts simulate the automaton bottom-up on the
 * convolution of the terms. checkRelations asserts that the two agree on every pair. The remaining
 * tests cover complement and intersection, witnesses, the finiteness automaton, epsilon-rule
 * elimination and the normal-form automaton.
 */
package automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import formulas.RelationType;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.Test;

import parser.Parser;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;

/**
 * Checks the relation automata against rewriting on all small ground terms.
 */
public class TestGTTtoRRn {

	/**
	 * a -> f(a) lets reducts grow without bound, so the closures below need the depth cap max.
	 */
	private static final String MIXED = "(VAR x)\n(RULES\n f(x) -> a\n g(x, a) -> b\n a -> f(a)\n)";
	/**
	 * Two sorts, s and t; terms keeps argument sorts, so g(d) is never built.
	 */
	private static final String SORTED = "(FUN\n f : s -> t\n g : t -> s\n c : t\n d : s\n h : s, t -> t\n)\n"
			+ "(VAR x : s y : t)\n(RULES\n f(x) -> c\n h(d, y) -> f(g(c))\n g(y) -> d\n)";

	private TRS trs;
	private Signature sig;
	/** reverse steps between terms up to the depth bound */
	private Map<Term, Set<Term>> back;

	/**
	 * Writes the text to a temporary file, parses it, deletes the file, and keeps the first TRS
	 * and the shared signature.
	 */
	private void parse(String text) throws Exception {
		Path file = Files.createTempFile("trs", ".trs");
		Files.writeString(file, text);
		Parser parser = new Parser();
		parser.parseTestFile(file.toString());
		Files.delete(file);
		trs = parser.getTRSs().get(0);
		sig = parser.getSignature();
	}

	private interface Steps {
		Set<Term> of(Term t) throws Exception;
	}

	/**
	 * A variable matches any subterm and no binding is recorded, so only function symbols at
	 * non-variable positions of l are compared; equal symbols mean equal arities, which keeps the
	 * argument indices in range.
	 */
	private static boolean matches(Term l, Term t) {
		if (l.isVariable())
			return true;
		FunTerm fl = (FunTerm) l, ft = (FunTerm) t;
		if (!fl.getF().equals(ft.getF()))
			return false;
		for (int i = 0; i < fl.getArgs().length; i++)
			if (!matches(fl.getArgs()[i], ft.getArgs()[i]))
				return false;
		return true;
	}

	/**
	 * Right sides are added without substitution, so a root reduct is the right side itself; with
	 * f(x) -> a, every f(t) gives a.
	 */
	private Set<Term> root(Term t) {
		Set<Term> result = new HashSet<Term>();
		for (Rule rule : trs.getRules())
			if (matches(rule.getLhs(), t))
				result.add(rule.getRhs());
		return result;
	}

	/** one step below the root */
	private Set<Term> below(Term t) throws Exception {
		// Each one-step reduct u of argument i goes into a fresh clone of the array, so ft and the
		// other reducts stay unchanged.
		FunTerm ft = (FunTerm) t;
		Set<Term> result = new HashSet<Term>();
		for (int i = 0; i < ft.getArgs().length; i++)
			for (Term u : step(ft.getArgs()[i])) {
				Term[] args = ft.getArgs().clone();
				args[i] = u;
				result.add(new FunTerm(ft.getF(), args));
			}
		return result;
	}

	/** parallel step, the empty one included */
	private Set<Term> parStep(Term t) throws Exception {
		// Builds the product of parallel reducts argument by argument, starting from one empty
		// list. A constant keeps that single empty list and so yields itself: in MIXED, a gives
		// {a, f(a)}, and f(a) gives {f(a), f(f(a)), a}.
		Set<List<Term>> combis = new HashSet<List<Term>>();
		combis.add(new ArrayList<Term>());
		for (Term arg : ((FunTerm) t).getArgs()) {
			Set<List<Term>> next = new HashSet<List<Term>>();
			for (List<Term> combi : combis)
				for (Term u : parStep(arg)) {
					List<Term> l = new ArrayList<Term>(combi);
					l.add(u);
					next.add(l);
				}
			combis = next;
		}
		// root returns a new set, so collecting the rebuilt terms into it is sound.
		Set<Term> result = root(t);
		for (List<Term> combi : combis)
			result.add(new FunTerm(((FunTerm) t).getF(), combi));
		return result;
	}

	private Set<Term> step(Term t) throws Exception {
		// One step is exactly a root step or a step inside an argument; t itself enters only
		// through a rule that maps it to itself.
		Set<Term> result = root(t);
		result.addAll(below(t));
		return result;
	}

	/**
	 * Constants have depth 0, so f(g(a)) has depth 2.
	 */
	private static int depth(Term t) {
		int d = 0;
		for (Term arg : ((FunTerm) t).getArgs())
			d = Math.max(d, depth(arg) + 1);
		return d;
	}

	/** one or more steps, through terms of depth at most max */
	private static Set<Term> plus(Term s, Steps steps, int max) throws Exception {
		// Breadth-first search from s. seen holds the terms reached in one or more steps, so s is
		// in it only when some path leads back to s. A reduct deeper than max is neither kept nor
		// expanded.
		Set<Term> seen = new HashSet<Term>();
		Deque<Term> todo = new ArrayDeque<Term>();
		todo.add(s);
		while (!todo.isEmpty())
			for (Term u : steps.of(todo.poll()))
				if (depth(u) <= max && seen.add(u))
					todo.add(u);
		return seen;
	}

	/**
	 * Grows the term set in rounds, each round using only terms from earlier rounds as arguments.
	 * In round 0 prev is empty, so a symbol of positive arity yields no combinations and only
	 * constants are added. The LinkedHashSet drops duplicates and keeps creation order, so
	 * terms(0).get(0) is the first constant.
	 */
	private List<Term> terms(int depth) throws Exception {
		Set<Term> all = new LinkedHashSet<Term>();
		for (int k = 0; k <= depth; k++) {
			List<Term> prev = new ArrayList<Term>(all);
			for (FunSymbol f : sig.getFuns()) {
				List<List<Term>> combis = new ArrayList<List<Term>>();
				combis.add(new ArrayList<Term>());
				for (int i = 0; i < f.getArity(); i++) {
					List<List<Term>> next = new ArrayList<List<Term>>();
					for (List<Term> combi : combis)
						for (Term u : prev)
							if (u.getSort().equals(f.getSort().getArgs()[i])) {
								List<Term> l = new ArrayList<Term>(combi);
								l.add(u);
								next.add(l);
							}
					combis = next;
				}
				for (List<Term> combi : combis)
					all.add(new FunTerm(f, combi));
			}
		}
		return new ArrayList<Term>(all);
	}

	/** states of a nondeterministic bottom-up run on the convolution (null pads a track) */
	private static Set<RRnState> run(RRnAutomaton a, Term[] ts) {
		// The convolution reads the tuple of root symbols, with Bottom on a track whose term is
		// null, and has as many children as the largest arity among them.
		FunSymbol[] fs = new FunSymbol[ts.length];
		int arity = 0;
		for (int i = 0; i < ts.length; i++) {
			fs[i] = ts[i] == null ? Bottom.getBottom() : ((FunTerm) ts[i]).getF();
			arity = Math.max(arity, fs[i].getArity());
		}
		List<Set<RRnState>> args = new ArrayList<Set<RRnState>>();
		for (int j = 0; j < arity; j++) {
			// Position j of a track that is padded or shorter stays null, so padding carries on
			// down that track.
			Term[] sub = new Term[ts.length];
			for (int i = 0; i < ts.length; i++)
				if (ts[i] != null && j < fs[i].getArity())
					sub[i] = ((FunTerm) ts[i]).getArgs()[j];
			// Children are evaluated first, bottom-up, each to the set of states it can reach.
			args.add(run(a, sub));
		}
		Set<RRnState> result = new HashSet<RRnState>();
		// A transition fires when its symbol tuple equals fs exactly and each left state lies in
		// the matching child's set.
		next: for (RRnRule rule : a.getTransitions()) {
			if (!Arrays.equals(rule.getFunSymbols(), fs))
				continue;
			for (int j = 0; j < arity; j++)
				if (!args.get(j).contains(rule.getLhsStates()[j]))
					continue next;
			result.add(rule.getR());
		}
		return result;
	}

	private static boolean accepts(RRnAutomaton a, Term... ts) {
		// A true automaton accepts every tuple without looking at transitions.
		if (a.isTrueAutomaton())
			return true;
		for (RRnState q : run(a, ts))
			if (q.isFinal())
				return true;
		return false;
	}

	private Set<Term> expected(RelationType type, Term s, int max) throws Exception {
		Set<Term> result;
		// Most cases return at once. Only Conv and the default, which covers RStar and ToNF, fall
		// through to add s itself.
		switch (type) {
		case RRel: return step(s);
		case RPlus: return plus(s, this::step, max);
		case RPar: return parStep(s);
		case REps: return root(s);
		case RBEps: return below(s);
		case REpsPlus: return plus(s, this::root, max);
		case RBEpsPlus: return plus(s, this::below, max);
		case Eq: return Collections.singleton(s);
		case Conv:
			// Conversion searches forward and reverse steps together; reverse steps come from
			// back, which is filled in checkRelations.
			result = plus(s, t -> {
				Set<Term> both = step(t);
				both.addAll(back.getOrDefault(t, Collections.emptySet()));
				return both;
			}, max);
			break;
		default:
			result = plus(s, this::step, max);
		}
		result.add(s);
		// ToNF keeps only the reflexive-transitive reducts that have no further step.
		if (type == RelationType.ToNF)
			for (Term t : new ArrayList<Term>(result))
				if (!step(t).isEmpty())
					result.remove(t);
		return result;
	}

	private void checkRelations(String text, int depth, int max) throws Exception {
		parse(text);
		// terms up to depth serve as the test points, while max bounds the closures and the
		// reverse-step table, so max should exceed depth.
		List<Term> terms = terms(depth);
		back = new HashMap<Term, Set<Term>>();
		// back must be complete before the loop, because the Conv case of expected reads it.
		for (Term u : terms(max))
			for (Term t : step(u))
				back.computeIfAbsent(t, k -> new HashSet<Term>()).add(u);
		for (RelationType type : new RelationType[] { RelationType.RRel, RelationType.RStar, RelationType.RPlus,
				RelationType.ToNF, RelationType.RPar, RelationType.REps, RelationType.RBEps, RelationType.REpsPlus,
				RelationType.RBEpsPlus, RelationType.Eq, RelationType.Conv }) {
			// One automaton is built per relation type and checked on every ordered pair of test
			// terms.
			RRnAutomaton a = BaseAutomata.getAutomaton(trs, sig, type);
			for (Term s : terms) {
				Set<Term> exp = expected(type, s, max);
				for (Term t : terms)
					assertEquals(type + " " + s + " " + t, exp.contains(t), accepts(a, s, t));
			}
		}
	}

	@Test
	public void testRelations() throws Exception {
		checkRelations(MIXED, 2, 3);
		checkRelations("(VAR x)\n(RULES\n f(x) -> a\n a -> b\n b -> f(b)\n)", 3, 4);
		checkRelations(SORTED, 2, 3);
	}

	@Test
	public void testComplementIntersection() throws Exception {
		parse(MIXED);
		RRnAutomaton a = BaseAutomata.getAutomaton(trs, sig, RelationType.RRel);
		RRnAutomaton notA = a.clone();
		notA.complement(sig);
		List<Term> terms = terms(1);
		// The complement must disagree with the automaton on every pair up to depth 1.
		for (Term s : terms)
			for (Term t : terms)
				assertTrue(accepts(a, s, t) != accepts(notA, s, t));
		// Intersecting with its own complement must leave an empty language.
		a.intersect(notA, sig.onlyConstants());
		assertFalse(a.hasNonEmptyLanguage());
	}

	@Test
	public void testWitnesses() throws Exception {
		parse(SORTED);
		Term[] pair = BaseAutomata.getAutomaton(trs, sig, RelationType.RBEps).getWitnesses();
		assertNotNull(pair);
		// The witness pair must really be a step below the root.
		assertTrue(below(pair[0]).contains(pair[1]));
	}

	@Test
	public void testFin() throws Exception {
		parse("(RULES\n a -> a\n)");
		RRnAutomaton fin = AutomataUtils.getAutomatonFin(BaseAutomata.getAutomaton(trs, sig, RelationType.RStar), sig);
		// With a -> a the only term a has the single reduct a, so the finiteness automaton must
		// accept it.
		assertTrue(accepts(fin, terms(0).get(0)));
		parse(MIXED);
		fin = AutomataUtils.getAutomatonFin(BaseAutomata.getAutomaton(trs, sig, RelationType.RStar), sig);
		// finitely many reducts exactly when neither a nor f occurs
		for (Term t : terms(2))
			assertEquals(t.toString(), !t.toString().matches(".*[af].*"), accepts(fin, t));
	}

	@Test
	public void testEpsilonRules() {
		FunSymbol c = new FunSymbol("c", 0);
		State[] q = new State[9];
		for (int i = 0; i < q.length; i++)
			q[i] = new State(i);
		// c reaches q0 through a chain of epsilon rules q8 -> q7 -> ... -> q0
		Automaton a = new Automaton(new HashSet<RRule>(Set.of(new RRule(c, new State[0], q[8]))),
				new HashSet<State>(Arrays.asList(q)));
		// Chains eight epsilon rules, q1 -> q0 up to q8 -> q7, so c reaches q0 only through all of
		// them.
		for (int i = 0; i < 8; i++)
			a.addEpsilonRule(new ERule(q[i + 1], q[i]));
		RRule toQ0 = new RRule(c, new State[0], q[0]);
		// The sub-automaton for q0 must already hold the direct rule c -> q0, before any
		// elimination.
		assertTrue(a.getSubAutomaton(q[0]).getRRules().contains(toQ0));
		a.eliminateEpsilonRules();
		assertTrue(a.getRRules().contains(toQ0));
	}

	@Test
	public void testNF() throws Exception {
		parse(MIXED);
		// The normal-form automaton must accept exactly the terms that have no step.
		RRnAutomaton nf = BaseAutomata.getNFComon(trs, sig);
		for (Term t : terms(2))
			assertEquals(t.toString(), step(t).isEmpty(), accepts(nf, t));
		// g(g(g(g(c)))) matches the variable and each g^k(x), and must get the state of g(g(g(x)))
		parse("(VAR x)\n(RULES\n h(g(g(g(x)))) -> c\n)");
		nf = BaseAutomata.getNFComon(trs, sig);
		for (Term t : terms(5))
			assertEquals(t.toString(), step(t).isEmpty(), accepts(nf, t));
	}
}
