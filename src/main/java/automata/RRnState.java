package automata;

/**
 * State of an RRn automaton. States are immutable and equal by id and finality.
 */
public class RRnState {

	/** id of the state */
	private final int id;

	/** true, if the state is final */
	private final boolean isFinal;

	/**
	 * Constructor.
	 * <p>
	 * @param id id of the state
	 * @param isFinal true, if the state is final
	 */
	public RRnState(int id, boolean isFinal) {
		this.id = id;
		this.isFinal = isFinal;
	}

	public int getId() {
		return id;
	}

	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * Gets the state with the same id and the other finality.
	 * <p>
	 * @return complemented state
	 */
	public RRnState getComplement() {
		return new RRnState(id, !isFinal);
	}

	/**
	 * Gets the non-final state with the same id.
	 * <p>
	 * @return non-final state
	 */
	public RRnState getNonFinal() {
		return new RRnState(id, false);
	}

	/**
	 * Gets the state with id + offset and the same finality.
	 * <p>
	 * @param offset offset added to the id
	 * @return renamed state
	 */
	public RRnState getRenamed(int offset) {
		return new RRnState(id + offset, isFinal);
	}

	@Override
	public int hashCode() {
		return 2 * id + (isFinal ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRnState other = (RRnState) obj;
		return id == other.id && isFinal == other.isFinal;
	}

	@Override
	public String toString() {
		return (isFinal ? "qf" : "q") + id;
	}
}
