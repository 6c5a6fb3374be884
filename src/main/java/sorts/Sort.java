package sorts;

/**
 * A sort. An atomic sort has no argument sorts and is its own result sort; a function type has
 * argument sorts and a result sort. Sorts compare by value.
 */
public abstract class Sort {

	/**
	 * Argument sorts; empty for an atomic sort.
	 */
	public abstract Sort[] getArgs();

	/**
	 * Result sort; an atomic sort returns itself.
	 */
	public abstract Sort getRhs();

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract String toString();
}
