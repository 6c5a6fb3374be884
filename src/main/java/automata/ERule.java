package automata;

import java.util.HashSet;
import java.util.Set;

/**
 * Epsilon rule, leading from one state to another.
 *
 */
public class ERule {

	/** left state */
	private final State leftState;

	/** right state */
	private final State rightState;

	/**
	 * Constructor.
	 * <p>
	 * @param leftState left state
	 * @param rightState right state
	 */
	public ERule(State leftState, State rightState) {
		this.leftState = leftState;
		this.rightState = rightState;
	}
	
	/**
	 * Gets all states that appear within the epsilon rule.
	 * <p>
	 * @return set of states that appear within the epsilon rule
	 */
	public Set<State> getStates() {
		// Returns a new set, with one element when both states are equal.
		Set<State> states = new HashSet<State>();
		states.add(leftState);
		states.add(rightState);
		return states;
	}

	/**
	 * Gets left state of the rule.
	 * <p> 
	 * @return left state of the rule
	 */
	public State getLeftState() {
		return leftState;
	}

	/**
	 * Gets right state of the rule.
	 *<p>
	 * @return right state of the rule
	 */
	public State getRightState() {
		return rightState;
	}

	@Override
	public String toString() {
		return leftState + " -> "  + rightState;
	}
	
}
