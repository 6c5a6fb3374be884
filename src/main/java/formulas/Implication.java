/*
 * Represents premise => conclusion as ~premise | conclusion, both for its automaton and for its
 * normal form, so Or and Not do the actual work.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * Implication premise => conclusion, decided as ~premise | conclusion.
 */
public class Implication extends Formula {

	private final Formula premise;
	private final Formula conclusion;

	public Implication(Formula premise, Formula conclusion) {
		this.premise = premise;
		this.conclusion = conclusion;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		return new Or(new Not(premise), conclusion).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		// Free variables are the union of both sides, kept in ascending order by the TreeSet.
		Set<Integer> vars = new TreeSet<Integer>(premise.getFreeVars());
		vars.addAll(conclusion.getFreeVars());
		return vars;
	}

	@Override
	public Formula normalize() {
		// The sides are normalized as well, so any Implication or Forall nested inside them
		// disappears too.
		return new Or(new Not(premise.normalize()), conclusion.normalize());
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		premise.collectIndices(indices);
		conclusion.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		// One map renames both sides, since an implication binds no variables.
		return new Implication(premise.rename(map), conclusion.rename(map));
	}
}
