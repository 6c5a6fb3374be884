/*
 * Supplies one shared neutral sort through getType; it has no argument sorts, is its own result
 * sort, and prints as o.
 */
package sorts;

/**
 * The one sort of unsorted symbols and of variables (singleton).
 */
public final class NeutralType extends Sort {

	private static final NeutralType TYPE = new NeutralType();

	private static final Sort[] NO_ARGS = new Sort[0];

	private NeutralType() {
	}

	public static NeutralType getType() {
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
		return 17;
	}

	/**
	 * Any NeutralType equals any other, which matches the fixed hash code 17.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof NeutralType;
	}

	@Override
	public String toString() {
		return "o";
	}
}
