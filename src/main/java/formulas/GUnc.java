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
 * UNC for all ground terms.
 */
public class GUnc extends Formula {

	public GUnc() {
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int s = TermVarMap.addMapping("s");
		int t = TermVarMap.addMapping("t");
		return none(Unc.violation(s, t), s, t).getAutomaton(trss, sig);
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
