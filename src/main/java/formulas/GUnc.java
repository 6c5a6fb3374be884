/*
 * Decides UNC over ground terms: no pair s, t may form the violation Unc builds, evaluated over
 * the given signature.
 */
package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * UNC for all ground terms.
 */
public class GUnc extends Formula {

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int s = TermVarMap.addMapping("s");
		int t = TermVarMap.addMapping("t");
		return none(Unc.violation(s, t), s, t).getAutomaton(trss, sig);
	}
}
