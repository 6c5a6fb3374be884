/*
 * Decides unique normal forms for rel over all terms. With fresh ids t, u, v, UnT builds the case
 * of t reaching two distinct rel-normal forms u and v, and getAutomatonAllTerms decides that no
 * such triple exists.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Set;

import trss.TRS;

/**
 * UN(rel) for all terms, variables included.
 */
public class UnAll extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final BinaryRelation rel;

	public UnAll(BinaryRelation rel) {
		this.rel = rel;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return getAutomatonAllTerms(none(UnT.violation(rel, t, u, v), t, u, v), trss, sig);
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
		rel.collectIndices(indices);
	}
}
