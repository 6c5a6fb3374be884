package formulas;

import automata.BaseAutomata;
import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * A relation between two terms, e.g. x ->* y. The relation refers to the TRS with index 0.
 */
public class BinaryRelation extends Formula {

	/** swaps the two tracks of a two-track automaton */
	private static final int[] SWAP = new int[] {1, 0};

	private final RelationType type;
	private final int left;
	private final int right;
	/** index of the TRS in the list given to getAutomaton */
	private final int index;

	/**
	 * The relation -> between the placeholder ids -2 and -1, which properties replace by their own
	 * variables.
	 */
	public BinaryRelation() {
		this(RelationType.RRel, -2, -1);
	}

	public BinaryRelation(RelationType type, int left, int right) {
		this.type = type;
		this.left = left;
		this.right = right;
		this.index = 0;
	}

	public RelationType getType() {
		return type;
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}

	/**
	 * Returns true for the relations allowed as argument of (G)UN and (G)SCR: ->, -||->, ->e and ->be.
	 * <p>
	 * @return true, if the type is RRel, RPar, REps or RBEps
	 */
	public boolean ofRestrictedType() {
		switch (type) {
		case RRel:
		case RPar:
		case REps:
		case RBEps:
			return true;
		default:
			return false;
		}
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		TRS trs = trss.get(index);
		RRnAutomaton a;
		RelationType forward = type.getForward();
		if (type == RelationType.SmallConv) {
			// a step in either direction: -> united with <-
			a = BaseAutomata.getAutomaton(trs, sig, RelationType.RRel);
			RRnAutomaton inverse = BaseAutomata.getAutomaton(trs, sig, RelationType.RRel);
			inverse.permute(SWAP);
			a.union(inverse);
		} else if (forward != null) {
			a = BaseAutomata.getAutomaton(trs, sig, forward);
			a.permute(SWAP);
		} else {
			a = BaseAutomata.getAutomaton(trs, sig, type);
		}

		if (left == right) {
			// only pairs of equal terms, read on one track
			a.intersect(BaseAutomata.getAutomaton(trs, sig, RelationType.Eq), sig.onlyConstants());
			a.project(new int[] {0}, sig);
		} else if (left > right) {
			// tracks follow ascending variable ids
			a.permute(SWAP);
		}
		return a;
	}

	@Override
	public Set<Integer> getFreeVars() {
		Set<Integer> vars = new TreeSet<Integer>();
		vars.add(left);
		vars.add(right);
		return vars;
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		indices.add(index);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new BinaryRelation(type, map.getOrDefault(left, left), map.getOrDefault(right, right));
	}
}
