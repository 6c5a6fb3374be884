package automata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import main.Pair;

/**
 * Records, for pairs (alpha, beta) of states, what is known about the intersection of their
 * languages during the transitive closure of a GTT.
 */
public class Track {

	/**
	 * NEW: not yet looked at; VISITED: being explored; COMMON: the languages intersect;
	 * NO_COMMON: no intersection found.
	 */
	public enum Status {
		NEW, VISITED, COMMON, NO_COMMON
	}

	/** status of every pair looked at so far */
	private final Map<Pair<State, State>, Status> statuses = new HashMap<Pair<State, State>, Status>();

	public Status getStatus(State alpha, State beta) {
		Status status = statuses.get(new Pair<State, State>(alpha, beta));
		return status == null ? Status.NEW : status;
	}

	public void addStatePair(State alpha, State beta) {
		statuses.put(new Pair<State, State>(alpha, beta), Status.VISITED);
	}

	public void setCommon(State alpha, State beta) {
		statuses.put(new Pair<State, State>(alpha, beta), Status.COMMON);
	}

	public void setNoCommon(State alpha, State beta) {
		statuses.put(new Pair<State, State>(alpha, beta), Status.NO_COMMON);
	}

	/**
	 * Forgets every pair that is not COMMON. Languages only grow, so a common pair stays common,
	 * while the others must be checked again.
	 */
	public void filterCommon() {
		Iterator<Status> it = statuses.values().iterator();
		while (it.hasNext()) {
			if (it.next() != Status.COMMON)
				it.remove();
		}
	}
}
