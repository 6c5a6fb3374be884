/*
 * Decides termination of the term with the given id. It builds the conjunction of Fin over ->* at
 * id with the absence of a reduct u where u ->+ u, and returns that formula's automaton.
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
 * SN(t) = Fin(->*, t) & ~exists u (t ->* u & u ->+ u): t starts no infinite reduction.
 */
public class SnT extends Formula {

	/** id of the term */
	private final int id;

	public SnT(int id) {
		this.id = id;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		return and(new Fin(new BinaryRelation(RelationType.RStar, -2, -1), id), none(and(new BinaryRelation(RelationType.RStar, id, u), new BinaryRelation(RelationType.RPlus, u, u)), u)).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		// getOrDefault keeps an unmapped id. For example, {3 -> 5} turns SnT(3) into SnT(5) and
		// leaves SnT(4) as it is.
		return new SnT(map.getOrDefault(id, id));
	}
}
