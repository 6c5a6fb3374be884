/*
 * Decides the diamond property of a relation formula over ground terms by evaluating, over the
 * given signature, the closed formula that forbids every unclosed rel-peak.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;

import trss.TRS;

/**
 * diamond(rel) for all ground terms.
 */
public class GDiaAll extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final Formula rel;

	public GDiaAll(Formula rel) {
		this.rel = rel;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(DiaT.violation(rel, t, u, v), t, u, v).getAutomaton(trss, sig);
	}

	@Override
	public Formula normalize() {
		return new GDiaAll(rel.normalize());
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		// TRS 0 is recorded besides the indices rel itself reports.
		indices.add(0);
		rel.collectIndices(indices);
	}
}
