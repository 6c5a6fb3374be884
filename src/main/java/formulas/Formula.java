package formulas;

import automata.BaseAutomata;
import automata.RRnAutomaton;

import funs.FunSymbol;
import funs.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import main.Utils;

import sorts.NeutralType;
import sorts.Sort;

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
	 * Gets the ids of the free variables, in ascending order. By default none, as for the
	 * properties over all terms.
	 * <p>
	 * @return free variable ids
	 */
	public Set<Integer> getFreeVars() {
		return new TreeSet<Integer>();
	}

	/**
	 * Returns an equivalent formula without Implication and Forall. A property is its own normal
	 * form by default.
	 * <p>
	 * @return normalized formula
	 */
	public Formula normalize() {
		return this;
	}

	/**
	 * Adds the indices of the TRSs used by the formula. A property uses the TRS with index 0 by
	 * default.
	 * <p>
	 * @param indices set of TRS indices
	 */
	public void collectIndices(Set<Integer> indices) {
		indices.add(0);
	}

	/**
	 * Returns a copy whose free variable ids are replaced as the map says; ids not in the map stay.
	 * A formula without free variables is returned as it is by default.
	 * <p>
	 * @param map old id to new id
	 * @return renamed formula
	 */
	public Formula rename(Map<Integer, Integer> map) {
		return this;
	}

	/**
	 * Extends a signature by fresh constants standing for variables: per basic sort one constant
	 * when the union of the TRSs is simple for the signature, else two. The given signature stays
	 * unchanged.
	 * <p>
	 * @param trss the TRSs
	 * @param sig signature
	 * @return new signature with the symbols of sig and the fresh constants
	 */
	protected static Signature extendSignature(List<TRS> trss, Signature sig) {
		Signature ext = new Signature();
		Set<String> names = new HashSet<String>();
		for (FunSymbol f : sig.getFuns()) {
			ext.addFun(f);
			names.add(f.getName());
		}
		Set<Sort> sorts = sig.getBasicSorts();
		// Without any symbol there is still the neutral sort of the variables.
		if (sorts.isEmpty()) {
			sorts = new HashSet<Sort>();
			sorts.add(NeutralType.getType());
		}
		int perSort = Utils.isSimple(Utils.getUnionTRS(trss), sig) ? 1 : 2;
		int count = 0;
		for (Sort sort : sorts) {
			for (int i = 0; i < perSort; i++) {
				String name;
				do {
					name = "x" + count++;
				} while (names.contains(name));
				names.add(name);
				ext.addFun(new FunSymbol(name, sort));
			}
		}
		return ext;
	}

	/**
	 * Builds ~exists ids (body): no terms for ids make body hold.
	 * <p>
	 * @param body formula
	 * @param ids ids bound by the quantifier
	 * @return negated existential formula
	 */
	protected static Formula none(Formula body, int... ids) {
		List<Integer> bound = new ArrayList<Integer>();
		for (int id : ids)
			bound.add(id);
		return new Not(new Exists(body, bound));
	}

	/**
	 * Builds the conjunction of the given formulas.
	 * <p>
	 * @param args conjuncts
	 * @return conjunction
	 */
	protected static Formula and(Formula... args) {
		return new And(new ArrayList<Formula>(Arrays.asList(args)));
	}

	/**
	 * Instantiates a relation argument over the placeholder ids -2 (left) and -1 (right).
	 * <p>
	 * @param rel relation argument of a property
	 * @param left id of the left term
	 * @param right id of the right term
	 * @return rel between left and right
	 */
	protected static Formula instance(Formula rel, int left, int right) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(-2, left);
		map.put(-1, right);
		return rel.rename(map);
	}

	/**
	 * Builds the reflexive-transitive closure of a restricted relation: -> and -||-> give ->*,
	 * ->e gives ->e+ or =, ->be gives ->be+ or =.
	 * <p>
	 * @param rel relation of a restricted type
	 * @param left id of the left term
	 * @param right id of the right term
	 * @return closure of rel between left and right
	 */
	protected static Formula closure(BinaryRelation rel, int left, int right) {
		RelationType plus;
		switch (rel.getType()) {
		case RRel:
		case RPar:
			return new BinaryRelation(RelationType.RStar, left, right);
		case REps:
			plus = RelationType.REpsPlus;
			break;
		case RBEps:
			plus = RelationType.RBEpsPlus;
			break;
		default:
			throw new RuntimeException("No closure for relation " + rel.getType() + "!");
		}
		List<Formula> args = new ArrayList<Formula>();
		args.add(new BinaryRelation(plus, left, right));
		args.add(new BinaryRelation(RelationType.Eq, left, right));
		return new Or(args);
	}

	/**
	 * Computes the automaton of a closed formula over sig extended by constants for variables
	 * (see extendSignature), then drops the automata cached for the extended signature.
	 * <p>
	 * @param closed closed formula
	 * @param trss the TRSs
	 * @param sig signature
	 * @return the true or the false automaton
	 * @throws InterruptedException if the computation has been interrupted
	 */
	protected static RRnAutomaton getAutomatonAllTerms(Formula closed, List<TRS> trss, Signature sig) throws InterruptedException {
		Signature ext = extendSignature(trss, sig);
		try {
			return closed.getAutomaton(trss, ext);
		} finally {
			for (TRS trs : trss)
				BaseAutomata.deleteAutomata(trs, ext);
		}
	}
}
