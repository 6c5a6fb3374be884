/*
 * Decides local confluence over all terms by having getAutomatonAllTerms check that no t, u, v
 * form WcrT's unjoinable local peak.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * WCR for all terms, variables included.
 */
public class WcrAll extends Formula {

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return getAutomatonAllTerms(none(WcrT.violation(t, u, v), t, u, v), trss, sig);
	}
}
