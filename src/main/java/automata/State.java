package automata;

/**
 * State of the automata of a GTT. States are immutable and equal by id.
 */
public class State {

	/** id of the state */
	private final int id;

	/**
	 * Constructor.
	 * <p>
	 * @param id id of the state
	 */
	public State(int id) {
		this.id = id;
	}

	/**
	 * Gets the id.
	 * <p>
	 * @return id of the state
	 */
	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return id == ((State) obj).id;
	}

	@Override
	public String toString() {
		return "q" + id;
	}
}
