package sorts;

import java.util.Arrays;

/**
 * The sort of a function symbol: argument sorts and a result sort. The result comes first in the
 * constructor, so "a, b -> c" is FunType(c, [a, b]). With no arguments it is a constant's sort.
 */
public class FunType extends Sort {

	private final Sort rhs;
	private final Sort[] args;

	public FunType(Sort rhs, Sort[] args) {
		this.rhs = rhs;
		this.args = args;
	}

	@Override
	public Sort[] getArgs() {
		return args;
	}

	@Override
	public Sort getRhs() {
		return rhs;
	}

	@Override
	public int hashCode() {
		return 31 * rhs.hashCode() + Arrays.hashCode(args);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FunType other = (FunType) obj;
		return rhs.equals(other.rhs) && Arrays.equals(args, other.args);
	}

	/**
	 * "a, b -> c", or just the result sort when there are no arguments.
	 */
	@Override
	public String toString() {
		if (args.length == 0) return rhs.toString();
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (i > 0) str.append(", ");
			str.append(args[i]);
		}
		return str.append(" -> ").append(rhs).toString();
	}
}
