package funs;

import main.Utils;

import sorts.FunType;
import sorts.NeutralType;
import sorts.Sort;

/**
 * A function symbol with a name and a sort. The sort is always kept as a FunType (a constant's
 * atomic sort is wrapped with no arguments), so getSort().getArgs() and getRhs() always work.
 * Symbols are equal by name and sort.
 */
public class FunSymbol {

	private final String name;
	private final FunType sort;

	/**
	 * An unsorted symbol: all argument sorts and the result sort are neutral.
	 */
	public FunSymbol(String name, int arity) {
		this(name, Utils.getSort(arity));
	}

	public FunSymbol(String name, Sort sort) {
		this.name = name;
		if (sort instanceof FunType) {
			this.sort = (FunType) sort;
		} else this.sort = new FunType(sort, new Sort[0]);
	}

	public String getName() {
		return name;
	}

	public int getArity() {
		return sort.getArgs().length;
	}

	public FunType getSort() {
		return sort;
	}

	public boolean isBottom() {
		return false;
	}

	/**
	 * True if an argument or the result has a sort other than the neutral one.
	 */
	boolean isSorted() {
		if (!(sort.getRhs() instanceof NeutralType)) return true;
		for (Sort arg : sort.getArgs()) {
			if (!(arg instanceof NeutralType)) return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + sort.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FunSymbol other = (FunSymbol) obj;
		return name.equals(other.name) && sort.equals(other.sort);
	}

	@Override
	public String toString() {
		return name;
	}
}
