/*
 * Expresses that the term with the given id has no one-step reduct, as ~exists u (id -> u),
 * leaving a single free track for id.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * NF(t) = ~exists u (t -> u): t is a normal form.
 */
public class NF extends Formula {

	/** id of the term */
	private final int id;

	public NF(int id) {
		this.id = id;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		// The relation automaton has tracks for id and u; Exists projects u away before the
		// negation.
		return none(new BinaryRelation(RelationType.RRel, id, u), u).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new NF(map.getOrDefault(id, id));
	}
}
