/*
 * Universally quantifies a formula through forall x B = ~exists x ~B, relying on Not and Exists
 * for its automaton and vanishing from normalized formulas.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * Universal quantification of a formula over one or more variables, decided as ~exists~.
 */
public class Forall extends Formula {

	private final Formula body;
	private final List<Integer> boundIds;

	public Forall(Formula body, List<Integer> boundIds) {
		this.body = body;
		this.boundIds = new ArrayList<Integer>(boundIds);
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		// The inner Not complements the body, Exists projects out the bound tracks, and the outer
		// Not complements what is left, all over sig.
		return new Not(new Exists(new Not(body), boundIds)).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>(body.getFreeVars());
		vars.removeAll(boundIds);
		return vars;
	}

	@Override
	public Formula normalize() {
		return new Not(new Exists(new Not(body.normalize()), boundIds));
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		body.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		// Bound ids are removed from the map so that renaming never reaches the quantified
		// variables inside the body.
		return new Forall(body.rename(Exists.withoutBound(map, boundIds)), boundIds);
	}
}
