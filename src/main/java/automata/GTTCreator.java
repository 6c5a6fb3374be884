package automata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import funs.FunSymbol;
import funs.Signature;

import sorts.NeutralType;
import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;

/**
 * Builds the GTT (A, B) of the root steps of a TRS whose rules share no variables between the
 * sides: A recognises the instances of the left-hand sides, B those of the right-hand sides. Rule
 * i's lhs root in A and its rhs root in B lead to the interface state i; all other states of A
 * and B are distinct.
 */
public class GTTCreator {

	/** next free state id */
	private int nextId;

	/**
	 * Creates the GTT of the root steps of a TRS.
	 * <p>
	 * @param trs TRS (left-linear, right-ground, or its reverse)
	 * @param sig signature
	 * @return GTT of the root steps
	 * @throws InterruptedException if the thread has been interrupted
	 */
	public GTT createGTT(TRS trs, Signature sig) throws InterruptedException {
		List<Rule> rules = trs.getRules();
		nextId = rules.size();
		Set<RRule> rulesA = new HashSet<RRule>();
		Set<RRule> rulesB = new HashSet<RRule>();
		Map<Term, State> statesA = new HashMap<Term, State>();
		Map<Term, State> statesB = new HashMap<Term, State>();
		Map<Sort, State> anyA = new HashMap<Sort, State>();
		Map<Sort, State> anyB = new HashMap<Sort, State>();
		for (int i = 0; i < rules.size(); i++) {
			AutomataUtils.checkInterrupted();
			Rule rule = rules.get(i);
			State q = new State(i);
			Sort sort = getSort(rule.getLhs(), getSort(rule.getRhs(), NeutralType.getType()));
			addRootRules(rule.getLhs(), q, sort, sig, statesA, anyA, rulesA);
			addRootRules(rule.getRhs(), q, sort, sig, statesB, anyB, rulesB);
		}
		return new GTT(new Automaton(rulesA), new Automaton(rulesB));
	}

	/**
	 * A variable has no sort of its own; the fallback is used then.
	 */
	private Sort getSort(Term t, Sort fallback) {
		return t.isVariable() ? fallback : t.getSort();
	}

	/**
	 * Adds rules that lead from the instances of t to the state q.
	 */
	private void addRootRules(Term t, State q, Sort sort, Signature sig, Map<Term, State> states,
			Map<Sort, State> any, Set<RRule> rules) {
		if (t.isVariable()) {
			// q accepts every term of the sort
			for (FunSymbol f : sig.getFuns()) {
				if (f.getSort().getRhs().equals(sort)) {
					rules.add(new RRule(f, getArgStates(f, new Term[f.getArity()], sig, states, any, rules), q));
				}
			}
		} else {
			FunTerm ft = (FunTerm) t;
			rules.add(new RRule(ft.getF(), getArgStates(ft.getF(), ft.getArgs(), sig, states, any, rules), q));
		}
	}

	/**
	 * States of the arguments of f; a null or variable argument gets the state accepting every term
	 * of its sort.
	 */
	private State[] getArgStates(FunSymbol f, Term[] args, Signature sig, Map<Term, State> states,
			Map<Sort, State> any, Set<RRule> rules) {
		Sort[] argSorts = f.getSort().getArgs();
		State[] lhs = new State[args.length];
		for (int j = 0; j < args.length; j++) {
			if (args[j] == null || args[j].isVariable()) {
				lhs[j] = getAnyState(argSorts[j], sig, any, rules);
			} else {
				lhs[j] = getState(args[j], sig, states, any, rules);
			}
		}
		return lhs;
	}

	/**
	 * Gets the state of a proper non-variable subterm, adding its rules on first use. Equal
	 * subterms share one state.
	 */
	private State getState(Term t, Signature sig, Map<Term, State> states, Map<Sort, State> any,
			Set<RRule> rules) {
		State q = states.get(t);
		if (q == null) {
			q = new State(nextId++);
			states.put(t, q);
			FunTerm ft = (FunTerm) t;
			rules.add(new RRule(ft.getF(), getArgStates(ft.getF(), ft.getArgs(), sig, states, any, rules), q));
		}
		return q;
	}

	/**
	 * Gets the state accepting every term of a sort. On first use, the states of all basic sorts
	 * are made, with one rule per symbol.
	 */
	private State getAnyState(Sort sort, Signature sig, Map<Sort, State> any, Set<RRule> rules) {
		if (any.isEmpty()) {
			for (Sort s : sig.getBasicSorts()) {
				any.put(s, new State(nextId++));
			}
			for (FunSymbol f : sig.getFuns()) {
				Sort[] argSorts = f.getSort().getArgs();
				State[] lhs = new State[argSorts.length];
				for (int j = 0; j < lhs.length; j++) {
					lhs[j] = any.get(argSorts[j]);
				}
				rules.add(new RRule(f, lhs, any.get(f.getSort().getRhs())));
			}
		}
		return any.get(sort);
	}
}
