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
 * UNC = forall s, t (NF(s) & NF(t) & s <->* t => s = t) for all terms, variables included.
 */
public class Unc extends Formula {

	public Unc() {
	}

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

	@Override
	public Set<Integer> getFreeVars() {
		return new TreeSet<Integer>();
	}

	@Override
	public Formula normalize() {
		return this;
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return this;
	}
}
