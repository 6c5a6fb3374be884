package formulas;

import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;

import trss.TRS;

/**
 * UNC = forall s, t (NF(s) & NF(t) & s <->* t => s = t) for all terms, variables included.
 */
public class Unc extends Formula {

	/**
	 * Builds NF(s) & NF(t) & s <->* t & ~(s = t): two distinct convertible normal forms.
	 */
	static Formula violation(int s, int t) {
		return and(new NF(s), new NF(t), new BinaryRelation(RelationType.Conv, s, t), new Not(new BinaryRelation(RelationType.Eq, s, t)));
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int s = TermVarMap.addMapping("s");
		int t = TermVarMap.addMapping("t");
		return getAutomatonAllTerms(none(violation(s, t), s, t), trss, sig);
	}
}
