package sorts;

import java.util.List;
import java.util.Set;

/**
 * A named atomic sort; two atom types with the same name are equal.
 */
public class AtomType extends Sort {

	private static final Sort[] NO_ARGS = new Sort[0];

	private final String name;

	public AtomType(String name) {
		this.name = name;
	}

	@Override
	public Sort[] getArgs() {
		return NO_ARGS;
	}

	@Override
	public Sort getRhs() {
		return this;
	}

	/**
	 * The representative of the class holding this sort: its member with the shortest, then
	 * alphabetically smallest name, so every member of a class gives the same one. A sort that is
	 * in no class represents itself.
	 */
	public AtomType getMostGeneralSort(List<Set<AtomType>> equivClasses) {
		for (Set<AtomType> equivClass : equivClasses) {
			if (!equivClass.contains(this)) continue;
			AtomType best = this;
			for (AtomType sort : equivClass) {
				if (sort.name.length() < best.name.length()
						|| (sort.name.length() == best.name.length() && sort.name.compareTo(best.name) < 0)) {
					best = sort;
				}
			}
			return best;
		}
		return this;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return name.equals(((AtomType) obj).name);
	}

	@Override
	public String toString() {
		return name;
	}
}
