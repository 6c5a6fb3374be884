package decision;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import main.Pair;

/**
 * Enumerations of tuples, cartesian products, integer compositions and sorted index lists.
 */
public class CombinatoryUtils {

	private CombinatoryUtils() {
	}

	/**
	 * All n-tuples over the list, repetition allowed, in lexicographic order of positions:
	 * |list|^n tuples, and one empty tuple for n = 0.
	 */
	public static <T> List<ArrayList<T>> generateNCombis(List<T> list, int n) {
		List<List<T>> perPosition = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			perPosition.add(list);
		}
		return generateCombinations(perPosition);
	}

	/**
	 * The cartesian product: every list holding one element of each given list, in order. No
	 * lists give one empty combination; an empty list gives none.
	 */
	public static <T> List<ArrayList<T>> generateCombinations(List<List<T>> perPosition) {
		List<ArrayList<T>> result = new LinkedList<>();
		result.add(new ArrayList<>(perPosition.size()));
		for (List<T> choices : perPosition) {
			List<ArrayList<T>> extended = new LinkedList<>();
			for (ArrayList<T> prefix : result) {
				for (T choice : choices) {
					ArrayList<T> combi = new ArrayList<>(perPosition.size());
					combi.addAll(prefix);
					combi.add(choice);
					extended.add(combi);
				}
			}
			result = extended;
		}
		return result;
	}

	/**
	 * All ordered tuples of parts positive integers adding up to sum, e.g. (2, 3) gives [1, 2]
	 * and [2, 1]. Zero parts give the empty tuple only for sum 0.
	 */
	public static List<List<Integer>> generateCombisSum(int parts, int sum) {
		List<List<Integer>> result = new LinkedList<>();
		if (parts == 0) {
			if (sum == 0) result.add(new LinkedList<>());
			return result;
		}
		// the first part leaves at least 1 for each of the others
		for (int first = 1; first <= sum - (parts - 1); first++) {
			for (List<Integer> rest : generateCombisSum(parts - 1, sum - first)) {
				List<Integer> combi = new LinkedList<>();
				combi.add(first);
				combi.addAll(rest);
				result.add(combi);
			}
		}
		return result;
	}

	/**
	 * The next index list after indices in lexicographic order, with entries in 0..maxIndex,
	 * strictly increasing (non-decreasing when repeat is set). The entries after pos must already
	 * be at their largest values, as for the last position. Returns the new list, paired with the
	 * position to go on from (the last one), or null when there is none. The given list is not
	 * changed.
	 */
	public static Pair<List<Integer>, Integer> getNextSorted(List<Integer> indices, int maxIndex, int pos,
			boolean repeat) {
		int n = indices.size();
		List<Integer> next = new ArrayList<>(indices);
		// the largest value at position p: the later entries still need room above it
		int p = Math.min(pos, n - 1);
		while (p >= 0 && next.get(p) >= maxIndex - (repeat ? 0 : n - 1 - p)) {
			p--;
		}
		if (p < 0) return null;
		int value = next.get(p) + 1;
		next.set(p, value);
		for (int i = p + 1; i < n; i++) {
			if (!repeat) value++;
			next.set(i, value);
		}
		return new Pair<>(next, n - 1);
	}
}
