package automata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import funs.FunSymbol;

/**
 * Rule (f1,...,fn)(q1,...,qk) -> q of an RRn automaton: it reads one symbol per track and has
 * as many argument states as the highest arity among the symbols. The arrays are stored as
 * given; rules are equal by content.
 */
public class RRnRule {

	/** one symbol per track */
	private final FunSymbol[] funSymbols;

	/** argument states */
	private final RRnState[] lhsStates;

	/** target state */
	private final RRnState r;

	/**
	 * Constructor.
	 * <p>
	 * @param funSymbols one symbol per track
	 * @param lhsStates argument states
	 * @param r target state
	 */
	public RRnRule(FunSymbol[] funSymbols, RRnState[] lhsStates, RRnState r) {
		this.funSymbols = funSymbols;
		this.lhsStates = lhsStates;
		this.r = r;
	}

	public FunSymbol[] getFunSymbols() {
		return funSymbols;
	}

	public RRnState[] getLhsStates() {
		return lhsStates;
	}

	public RRnState getR() {
		return r;
	}

	/**
	 * Gets the argument states and the target state.
	 * <p>
	 * @return all states of the rule
	 */
	public Set<RRnState> getStates() {
		Set<RRnState> states = new HashSet<RRnState>(Arrays.asList(lhsStates));
		states.add(r);
		return states;
	}

	/**
	 * Maps every state through the map; a state the map lacks stays as it is.
	 * <p>
	 * @param map renaming of states
	 * @return renamed rule
	 */
	public RRnRule getRenamed(Map<RRnState, RRnState> map) {
		RRnState[] newLhs = new RRnState[lhsStates.length];
		for (int i = 0; i < newLhs.length; i++) {
			newLhs[i] = map.getOrDefault(lhsStates[i], lhsStates[i]);
		}
		return new RRnRule(funSymbols, newLhs, map.getOrDefault(r, r));
	}

	/**
	 * Rules of getFinR's marked copy: a state is marked by renaming it by offset (same finality),
	 * unmarked states are the non-final copies. For each argument position, one rule reads the
	 * marked state there and unmarked states elsewhere, and leads to the marked target, so the
	 * mark travels up to the root.
	 * <p>
	 * @param offset offset of the marked states
	 * @return propagation rules
	 */
	public Set<RRnRule> getPropagationRules(int offset) {
		Set<RRnRule> rules = new HashSet<RRnRule>();
		RRnState[] unmarked = new RRnState[lhsStates.length];
		for (int i = 0; i < unmarked.length; i++) {
			unmarked[i] = lhsStates[i].getNonFinal();
		}
		for (int i = 0; i < lhsStates.length; i++) {
			RRnState[] newLhs = Arrays.copyOf(unmarked, unmarked.length);
			newLhs[i] = lhsStates[i].getRenamed(offset);
			rules.add(new RRnRule(funSymbols, newLhs, r.getRenamed(offset)));
		}
		return rules;
	}

	@Override
	public int hashCode() {
		return (Arrays.hashCode(funSymbols) * 31 + Arrays.hashCode(lhsStates)) * 31 + r.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RRnRule other = (RRnRule) obj;
		return r.equals(other.r) && Arrays.equals(funSymbols, other.funSymbols) && Arrays.equals(lhsStates, other.lhsStates);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(Arrays.toString(funSymbols));
		if (lhsStates.length > 0) {
			str.append(Arrays.toString(lhsStates));
		}
		return str.append(" -> ").append(r).toString();
	}
}
