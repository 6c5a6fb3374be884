/*
 * Decides that the term with the given id has a normal form. It wraps the ToNF relation from id to
 * a fresh id u in an Exists binding u, and returns that formula's automaton.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * WN(t) = exists u (t ->! u): t has a normal form.
 */
public class WnT extends Formula {

	/** id of the term */
	private final int id;

	public WnT(int id) {
		this.id = id;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		List<Integer> bound = new ArrayList<Integer>();
		bound.add(u);
		return new Exists(new BinaryRelation(RelationType.ToNF, id, u), bound).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		// An id missing from the map stays unchanged, so renaming only affects a mapped id.
		return new WnT(map.getOrDefault(id, id));
	}
}
