package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import trss.TRS;

/**
 * A first-order formula over rewrite relations. Its automaton has one track per free variable, in
 * ascending id order; a closed formula gives the true or the false automaton.
 */
public abstract class Formula {

	/**
	 * Computes the automaton of the formula over the ground terms of the signature.
	 * <p>
	 * @param trss the TRSs, a relation with index i refers to trss.get(i)
	 * @param sig signature
	 * @return automaton with one track per free variable, in ascending id order
	 * @throws InterruptedException if the computation has been interrupted
	 */
	public abstract RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException;

	/**
	 * Gets the ids of the free variables, in ascending order.
	 * <p>
	 * @return free variable ids
	 */
	public abstract Set<Integer> getFreeVars();

	/**
	 * Returns an equivalent formula without Implication and Forall.
	 * <p>
	 * @return normalized formula
	 */
	public abstract Formula normalize();

	/**
	 * Adds the indices of the TRSs used by the formula.
	 * <p>
	 * @param indices set of TRS indices
	 */
	public abstract void collectIndices(Set<Integer> indices);

	/**
	 * Returns a copy whose free variable ids are replaced as the map says; ids not in the map stay.
	 * <p>
	 * @param map old id to new id
	 * @return renamed formula
	 */
	public abstract Formula rename(Map<Integer, Integer> map);
}
