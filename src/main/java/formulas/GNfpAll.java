/*
 * Decides NFP over ground terms: the closed formula forbidding any reduct that misses a normal
 * form is evaluated directly over the given signature.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * NFP for all ground terms.
 */
public class GNfpAll extends Formula {

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(NfpT.violation(t, u, v), t, u, v).getAutomaton(trss, sig);
	}
}
