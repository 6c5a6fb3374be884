package decision;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the ids of term variables. Every call gives a fresh id, even for a name seen before;
 * the name is kept for printing.
 */
public class TermVarMap {

	private static final List<String> names = new ArrayList<>();

	private TermVarMap() {
	}

	/**
	 * A new unique, non-negative id for the given name.
	 */
	public static synchronized int addMapping(String name) {
		names.add(name);
		return names.size() - 1;
	}

	/**
	 * The name given with the id, or null for an unknown id.
	 */
	public static synchronized String getName(int id) {
		return (id >= 0 && id < names.size()) ? names.get(id) : null;
	}
}
