/*
 * Existentially quantifies a formula by computing the body's automaton and projecting away the
 * tracks of bound ids that are free in the body; renaming and TRS indices pass through to the
 * body.
 */
package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * Existential quantification of a formula over one or more variables.
 */
public class Exists extends Formula {

	private final Formula body;
	private final List<Integer> boundIds;

	public Exists(Formula body, List<Integer> boundIds) {
		this.body = body;
		this.boundIds = new ArrayList<Integer>(boundIds);
	}

	public Exists(Formula body, int boundId) {
		this.body = body;
		this.boundIds = new ArrayList<Integer>();
		this.boundIds.add(boundId);
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton a = body.getAutomaton(trss, sig);
		// getFreeVars gives ids in ascending order, which is the track order of the body's
		// automaton, so position i here is track i.
		List<Integer> vars = new ArrayList<Integer>(body.getFreeVars());
		// keeps the tracks of the variables that stay free, in ascending order
		List<Integer> kept = new ArrayList<Integer>();
		for (int i = 0; i < vars.size(); i++) {
			// For free vars [3, 5, 7] and boundIds [5], kept becomes [0, 2]; bound ids not free in
			// the body are ignored.
			if (!boundIds.contains(vars.get(i))) kept.add(i);
		}
		// When no bound id is free in the body there is nothing to project, and the automaton is
		// returned as computed.
		if (kept.size() == vars.size()) return a;
		int[] positions = new int[kept.size()];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = kept.get(i);
		}
		a.project(positions, sig);
		return a;
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>(body.getFreeVars());
		vars.removeAll(boundIds);
		return vars;
	}

	@Override
	public Formula normalize() {
		return new Exists(body.normalize(), boundIds);
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		body.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		// Bound ids are taken out of the map so the quantified variables inside the body keep
		// their ids.
		return new Exists(body.rename(withoutBound(map, boundIds)), boundIds);
	}

	/**
	 * Copies the map without the bound ids, which stay as they are.
	 */
	static Map<Integer, Integer> withoutBound(Map<Integer, Integer> map, List<Integer> boundIds) {
		// Works on a copy, so the caller's map is left as it was.
		Map<Integer, Integer> newMap = new HashMap<Integer, Integer>(map);
		for (Integer id : boundIds) {
			newMap.remove(id);
		}
		return newMap;
	}
}
