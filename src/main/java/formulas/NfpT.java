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
 * NFP(t) = forall u, v (t ->* u & t ->! v => u ->* v): t has the normal form property.
 */
public class NfpT extends Formula {

	/** id of the term */
	private final int id;

	public NfpT(int id) {
		this.id = id;
	}

	/**
	 * Builds t ->* u & t ->! v & ~(u ->* v): a reduct of t that misses a normal form of t.
	 */
	static Formula violation(int t, int u, int v) {
		return and(new BinaryRelation(RelationType.RStar, t, u), new BinaryRelation(RelationType.ToNF, t, v), new Not(new BinaryRelation(RelationType.RStar, u, v)));
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(violation(id, u, v), u, v).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new NfpT(map.getOrDefault(id, id));
	}
}
