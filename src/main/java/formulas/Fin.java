package formulas;

import automata.AutomataUtils;
import automata.RRnAutomaton;

import decision.TermVarMap;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * Fin(rel, t): t has finitely many rel-successors, rel any relation formula.
 */
public class Fin extends Formula {

	/** relation argument over the placeholder ids -2 and -1 */
	private final Formula rel;

	/** id of the term */
	private final int id;

	public Fin(Formula rel, int id) {
		this.rel = rel;
		this.id = id;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		// Two tracks, left term first: the placeholders become fresh ids in ascending order.
		int left = TermVarMap.addMapping("t");
		int right = TermVarMap.addMapping("u");
		if (left > right) {
			int tmp = left;
			left = right;
			right = tmp;
		}
		Formula pair = instance(rel, left, right);
		// A relation that does not mention both terms is widened to both tracks.
		Set<Integer> vars = pair.getFreeVars();
		if (vars.size() < 2)
			pair = and(pair, new BinaryRelation(RelationType.Eq, left, left), new BinaryRelation(RelationType.Eq, right, right));
		return AutomataUtils.getAutomatonFin(pair.getAutomaton(trss, sig), sig);
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(id);
		return vars;
	}

	@Override
	public Formula normalize() {
		return new Fin(rel.normalize(), id);
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
		rel.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new Fin(rel, map.getOrDefault(id, id));
	}
}
