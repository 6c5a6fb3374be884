/*
 * Decides UN of a binary relation over ground terms by evaluating, over the given signature, the
 * closed formula that no t, u, v form the violation UnT builds for rel.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;

import trss.TRS;

/**
 * UN(rel) for all ground terms.
 */
public class GUnAll extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final BinaryRelation rel;

	public GUnAll(BinaryRelation rel) {
		this.rel = rel;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(UnT.violation(rel, t, u, v), t, u, v).getAutomaton(trss, sig);
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		// Index 0 is added along with the index rel reports.
		indices.add(0);
		rel.collectIndices(indices);
	}
}
