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
 * SCR(rel)(t) = forall u, v (t rel u & t rel v => exists w ((u rel w | u = w) & v rel* w)):
 * t is strongly confluent for a restricted relation rel.
 */
public class ScrT extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final BinaryRelation rel;

	/** id of the term */
	private final int id;

	public ScrT(BinaryRelation rel, int id) {
		this.rel = rel;
		this.id = id;
	}

	/**
	 * Builds t rel u & t rel v & ~exists w ((u rel w | u = w) & v rel* w): a peak at t that is
	 * not strongly closed.
	 */
	static Formula violation(BinaryRelation rel, int t, int u, int v) {
		int w = TermVarMap.addMapping("w");
		List<Formula> uw = new ArrayList<Formula>();
		uw.add(instance(rel, u, w));
		uw.add(new BinaryRelation(RelationType.Eq, u, w));
		return and(instance(rel, t, u), instance(rel, t, v), none(and(new Or(uw), closure(rel, v, w)), w));
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(violation(rel, id, u, v), u, v).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
		rel.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new ScrT(rel, map.getOrDefault(id, id));
	}
}
