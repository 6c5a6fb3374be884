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
 * diamond(rel)(t) = forall u, v (t rel u & t rel v => exists w (u rel w & v rel w)), rel any
 * relation formula.
 */
public class DiaT extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final Formula rel;

	/** id of the term */
	private final int id;

	public DiaT(Formula rel, int id) {
		this.rel = rel;
		this.id = id;
	}

	/**
	 * Builds t rel u & t rel v & ~exists w (u rel w & v rel w): a rel-peak at t that is not
	 * closed in one rel-step each.
	 */
	static Formula violation(Formula rel, int t, int u, int v) {
		int w = TermVarMap.addMapping("w");
		return and(instance(rel, t, u), instance(rel, t, v), none(and(instance(rel, u, w), instance(rel, v, w)), w));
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
	public Formula normalize() {
		return new DiaT(rel.normalize(), id);
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
		rel.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new DiaT(rel, map.getOrDefault(id, id));
	}
}
