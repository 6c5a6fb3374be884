/*
 * Supplies one shared padding sort: the private constructor and static TYPE keep a single
 * instance, it has no argument sorts and is its own result sort.
 */
package sorts;

/**
 * The sort of the padding symbol Bottom of n-track automata (singleton).
 */
public final class BottomType extends Sort {

	private static final BottomType TYPE = new BottomType();

	private static final Sort[] NO_ARGS = new Sort[0];

	private BottomType() {
	}

	public static BottomType getType() {
		return TYPE;
	}

	@Override
	public Sort[] getArgs() {
		return NO_ARGS;
	}

	@Override
	public Sort getRhs() {
		return this;
	}

	@Override
	public int hashCode() {
		return 19;
	}

	/**
	 * Equality tests only the class, so it agrees with the fixed hash code 19.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof BottomType;
	}

	@Override
	public String toString() {
		return "bot";
	}
}
