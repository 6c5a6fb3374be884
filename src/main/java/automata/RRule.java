package automata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import funs.FunSymbol;

/**
 * Rule f(q1,...,qn) -> q of a GTT automaton. Rules are immutable and equal by content.
 */
public class RRule {

	/** function symbol */
	private final FunSymbol f;

	/** argument states */
	private final State[] lhsStates;

	/** target state */
	private final State rhsState;

	/**
	 * Constructor.
	 * <p>
	 * @param f function symbol
	 * @param lhsStates argument states, one per argument of f
	 * @param rhsState target state
	 */
	public RRule(FunSymbol f, State[] lhsStates, State rhsState) {
		this.f = f;
		this.lhsStates = lhsStates;
		this.rhsState = rhsState;
	}

	public FunSymbol getFun() {
		return f;
	}

	public State[] getLhsStates() {
		return lhsStates;
	}

	public State getRhsState() {
		return rhsState;
	}

	/**
	 * Gets the argument states and the target state.
	 * <p>
	 * @return all states of the rule
	 */
	public Set<State> getStates() {
		Set<State> states = new HashSet<State>(Arrays.asList(lhsStates));
		states.add(rhsState);
		return states;
	}

	@Override
	public int hashCode() {
		return (f.hashCode() * 31 + Arrays.hashCode(lhsStates)) * 31 + rhsState.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRule other = (RRule) obj;
		return f.equals(other.f) && Arrays.equals(lhsStates, other.lhsStates) && rhsState.equals(other.rhsState);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(f.toString());
		if (lhsStates.length > 0) {
			str.append("(");
			for (int i = 0; i < lhsStates.length; i++) {
				str.append(i > 0 ? ", " : "").append(lhsStates[i]);
			}
			str.append(")");
		}
		return str.append(" -> ").append(rhsState).toString();
	}
}
