package automata;

import java.util.Set;

/**
 * Bottom-up tree automaton with epsilon rules, as used by a GTT.
 */
public interface IAutomaton {

	Set<State> getStates();

	Set<RRule> getRRules();

	void eliminateEpsilonRules();

	/**
	 * Gets the automaton of the rules that can lead to the given state.
	 */
	IAutomaton getSubAutomaton(State s);

	void addEpsilonRule(ERule e);

	/**
	 * Gets the rules whose target is the given state.
	 */
	Set<RRule> getUsableRules(State s);

	/**
	 * Counts rules.
	 */
	int size();

	/**
	 * Copies the rule and state sets; rules and states are shared.
	 */
	IAutomaton clone();
}
