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
 * CR(t) = forall u, v (t ->* u & t ->* v => u join v): t is confluent.
 */
public class CrT extends Formula {

	/** id of the term */
	private final int id;

	public CrT(int id) {
		this.id = id;
	}

	/**
	 * Builds t ->* u & t ->* v & ~(u join v): a peak at t that is not joinable.
	 */
	static Formula violation(int t, int u, int v) {
		return and(new BinaryRelation(RelationType.RStar, t, u), new BinaryRelation(RelationType.RStar, t, v), new Not(new BinaryRelation(RelationType.Join, u, v)));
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
		return new CrT(map.getOrDefault(id, id));
	}
}
