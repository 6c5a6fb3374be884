package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * WN for all terms, variables included: every term has a normal form.
 */
public class WnAll extends Formula {

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		return getAutomatonAllTerms(none(none(new BinaryRelation(RelationType.ToNF, t, u), u), t), trss, sig);
	}
}
