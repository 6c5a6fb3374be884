/*
 * Checks the combinatorial helpers: tuples of a given length, cartesian products, lists of
 * positive parts with a fixed sum, and step-by-step enumeration of sorted index lists.
 */
package decision;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import main.Pair;

import org.junit.Test;

public class CombinatoryUtilsTest {

	@Test
	public void tuplesAndProducts() {
		// Three values at length 2 give 3^2 = 9 tuples; length 0 gives one empty tuple.
		assertEquals(9, CombinatoryUtils.generateNCombis(Arrays.asList(1, 2, 3), 2).size());
		assertEquals(Arrays.asList(Arrays.asList()), CombinatoryUtils.generateNCombis(Arrays.asList(1), 0));
		List<List<String>> lists = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c"));
		assertEquals(Arrays.asList(Arrays.asList("a", "c"), Arrays.asList("b", "c")),
				CombinatoryUtils.generateCombinations(lists));
		// Three positive parts with sum 5, in lexicographic order; zero parts, or more parts than
		// the sum, give none.
		assertEquals(Arrays.asList(Arrays.asList(1, 1, 3), Arrays.asList(1, 2, 2), Arrays.asList(1, 3, 1),
				Arrays.asList(2, 1, 2), Arrays.asList(2, 2, 1), Arrays.asList(3, 1, 1)),
				CombinatoryUtils.generateCombisSum(3, 5));
		assertTrue(CombinatoryUtils.generateCombisSum(0, 2).isEmpty());
		assertTrue(CombinatoryUtils.generateCombisSum(2, 1).isEmpty());
	}

	/**
	 * Each result list and position is fed back into the next call until null, and all lists are
	 * joined into one string.
	 */
	private static String enumerate(List<Integer> indices, int max, boolean repeat) {
		StringBuilder str = new StringBuilder(indices.toString());
		int pos = indices.size() - 1;
		Pair<List<Integer>, Integer> next;
		while ((next = CombinatoryUtils.getNextSorted(indices, max, pos, repeat)) != null) {
			indices = next.getFirst();
			pos = next.getSecond();
			str.append(indices);
		}
		return str.toString();
	}

	@Test
	public void nextSorted() {
		// Without repeats the pairs rise strictly within 0..3, C(4,2) = 6 of them; with repeats
		// equal entries are allowed.
		assertEquals("[0, 1][0, 2][0, 3][1, 2][1, 3][2, 3]", enumerate(Arrays.asList(0, 1), 3, false));
		assertEquals("[0, 0][0, 1][1, 1]", enumerate(Arrays.asList(0, 0), 1, true));
		assertEquals("[0][1]", enumerate(Arrays.asList(0), 1, false));
	}
}
