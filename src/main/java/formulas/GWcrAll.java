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
 * WCR for all ground terms.
 */
public class GWcrAll extends Formula {

	public GWcrAll() {
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int t = TermVarMap.addMapping("t");
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(WcrT.violation(t, u, v), t, u, v).getAutomaton(trss, sig);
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
