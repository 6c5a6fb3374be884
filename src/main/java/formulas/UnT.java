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
 * UN(rel)(t) = forall u, v (t rel! u & t rel! v => u = v): t has at most one rel-normal form,
 * rel! being rel* to a rel-normal form.
 */
public class UnT extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final BinaryRelation rel;

	/** id of the term */
	private final int id;

	public UnT(BinaryRelation rel, int id) {
		this.rel = rel;
		this.id = id;
	}

	/**
	 * Builds t rel! u & t rel! v & ~(u = v): two distinct rel-normal forms of t.
	 */
	static Formula violation(BinaryRelation rel, int t, int u, int v) {
		return and(toNormalForm(rel, t, u), toNormalForm(rel, t, v), new Not(new BinaryRelation(RelationType.Eq, u, v)));
	}

	/**
	 * Builds a rel! b: a rel* b and b is a rel-normal form (~exists z (b rel z)). As -||-> allows
	 * the empty step, its normal forms are taken as those of ->, the terms without a non-empty
	 * parallel step.
	 */
	private static Formula toNormalForm(BinaryRelation rel, int a, int b) {
		if (rel.getType() == RelationType.RRel)
			return new BinaryRelation(RelationType.ToNF, a, b);
		int z = TermVarMap.addMapping("z");
		Formula step = rel.getType() == RelationType.RPar ? new BinaryRelation(RelationType.RRel, b, z) : instance(rel, b, z);
		return and(closure(rel, a, b), none(step, z));
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		int u = TermVarMap.addMapping("u");
		int v = TermVarMap.addMapping("v");
		return none(violation(rel, id, u, v), u, v).getAutomaton(trss, sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
		rel.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new UnT(rel, map.getOrDefault(id, id));
	}
}
