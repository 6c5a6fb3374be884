/*
 * Computes the automaton of a disjunction: And supplies one automaton per operand over this
 * formula's free variables, and these are united into an automaton built with false. A null
 * operand returns one built with true at once. Free variables, normalization and renaming reuse
 * And's list helpers, each building a new Or.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import trss.TRS;

/**
 * Disjunction of any number of formulas.
 */
public class Or extends Formula {

	private final List<Formula> args;

	public Or(List<Formula> args) {
		// The list is copied, so later changes to the caller's list do not reach this disjunction.
		this.args = new ArrayList<Formula>(args);
	}

	public Or(Formula a, Formula b) {
		args = new ArrayList<Formula>();
		args.add(a);
		args.add(b);
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		List<Integer> vars = new ArrayList<Integer>(getFreeVars());
		RRnAutomaton[] as = And.getOperandAutomata(args, vars, trss, sig, true);
		// This automaton is built with false over the same number of tracks as the operands, and
		// each union extends it.
		RRnAutomaton a = new RRnAutomaton(vars.size(), false);
		for (RRnAutomaton b : as) {
			// a missing entry means an operand was true, so the disjunction is true
			if (b == null) return new RRnAutomaton(vars.size(), true);
			a.union(b);
		}
		return a;
	}

	@Override
	public Set<Integer> getFreeVars() {
		return And.getFreeVars(args);
	}

	@Override
	public Formula normalize() {
		return new Or(And.normalize(args));
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		for (Formula arg : args) {
			arg.collectIndices(indices);
		}
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new Or(And.rename(args, map));
	}
}
