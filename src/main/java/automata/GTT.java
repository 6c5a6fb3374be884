package automata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import main.Pair;
import main.Printing;

/**
 * Class representing a ground tree transducer (GTT).
 * A GTT is a pair of two tree automata (A,B) with a set of interface states.
 * The transitive closure adds epsilon rules between states whose
 * sub automata have a non empty intersection language.
 */
public class GTT {

	/** first automaton */
	private final IAutomaton a;

	/** second automaton */
	private final IAutomaton b;

	/** set of interface states */
	private final Set<State> interfaceStates;

	/**
	 * Constructor.
	 * <p>
	 * @param a first automaton
	 * @param b second automaton
	 * @param interfaceStates interface states
	 */
	public GTT(IAutomaton a, IAutomaton b, Set<State> interfaceStates) {
		this.a = a;
		this.b = b;
		this.interfaceStates = interfaceStates;
	}

	/**
	 * Constructor.
	 * <p>
	 * Constructs the set of interface states
	 * from the states occurring in both automata.
	 * <p>
	 * @param a first automaton
	 * @param b second automaton
	 */
	public GTT(IAutomaton a, IAutomaton b) {
		this.a = a;
		this.b = b;
		interfaceStates = new HashSet<State>();
		computeInterfaceStates();
	}

	/**
	 * Computes interface states.
	 * A state is an interface state, if it is a state of both a and b.
	 */
	private void computeInterfaceStates() {
		Set<State> statesA = a.getStates();
		Set<State> statesB = b.getStates();
		// Interface states are the states present in both a and b. Sets with no shared states give
		// an empty interface.
		for (State state : statesB) {
			if (statesA.contains(state)) {
				interfaceStates.add(state);
			}
		}
	}

	/**
	 * Eliminate epsilon transitions.
	 */
	public void eliminateEpsilonRules() {
		a.eliminateEpsilonRules();
		b.eliminateEpsilonRules();
	}

	/**
	 * Transitive closure of the epsilon transitions.
	 * <p>
	 * @throws InterruptedException if transitive closure computation is interrupted
	 */
	public void buildTransitiveClosure() throws InterruptedException {
		Set<State> statesA = a.getStates();
		Set<State> statesB = b.getStates();
		Set<Pair<State, State>> statePairs = new HashSet<Pair<State, State>>();
		// Only pairs that touch an interface state can yield an epsilon rule. Pairs of a state
		// with itself are left out.
		addStatePairs(statesA, interfaceStates, statePairs);
		addStatePairs(interfaceStates, statesB, statePairs);

		// One Track spans all passes, so results recorded in earlier passes carry over.
		Track track = new Track();
		boolean newEpsilons;
		// Runs to a fixpoint: each added epsilon rule can make further pairs intersect. It stops
		// when a pass adds nothing or every pair has been resolved.
		do {
			newEpsilons = computeNewEpsilons(statePairs, track);
		} while (!statePairs.isEmpty() && newEpsilons);
		// The closure is folded into ordinary rules and epsilon rules are removed.
		eliminateEpsilonRules();
	}
	
	/**
	 * Transitive closure of the epsilon transitions between interface states.
	 * <p>
	 * @throws InterruptedException if transitive closure computation is interrupted
	 */
	public void buildTransitiveClosureEps() throws InterruptedException {
		Set<Pair<State, State>> statePairs = new HashSet<Pair<State, State>>();
		// Only pairs of distinct interface states are checked here.
		addStatePairs(interfaceStates, interfaceStates, statePairs);
		Track track = new Track();
		boolean newEpsilons;
		do {
			newEpsilons = computeNewEpsilons(statePairs, track);
		} while (!statePairs.isEmpty() && newEpsilons);
		// eliminate epsilon rules
		eliminateEpsilonRules();
	}

	/**
	 * Add all possible pairs of distinct states into a set of pairs.
	 * <p>
	 * @param statesA set of states
	 * @param statesB set of states
	 * @param statePairs set of state pairs
	 */
	private void addStatePairs(Set<State> statesA, Set<State> statesB, Set<Pair<State, State>> statePairs) {
		for (State alpha : statesA) {
			for (State beta : statesB) {
				Pair<State, State> statePair = new Pair<State, State>(alpha, beta);
				if (!alpha.equals(beta)) {
					statePairs.add(statePair);
				}
			}
		}
	}

	/**
	 * Computes the pairs of states whose sub automata have a non empty intersection language.
	 * <p>
	 * @param statePairs set of state pairs
	 * @param track track
	 * @return true--if a new epsilon transition was added
	 * @throws InterruptedException an interrupt occurred while computing transitive closure
	 */
	private boolean computeNewEpsilons(Set<Pair<State, State>> statePairs, Track track) throws InterruptedException {
		Iterator<Pair<State, State>> it = statePairs.iterator();
		boolean newEpsilons = false;
		while (it.hasNext()) {
			AutomataUtils.checkInterrupted(); 

			track.filterCommon();
			Pair<State, State> statePair = it.next();
			State alpha = statePair.getFirst();
			State beta = statePair.getSecond();
			IAutomaton aAlpha = a.getSubAutomaton(alpha);
			IAutomaton aBeta = b.getSubAutomaton(beta);
			// A pair is removed once it intersects. Adding rules only enlarges languages, so it
			// cannot become disjoint again.
			if (haveNonEmptyIntersectionLanguage(aAlpha, aBeta, alpha, beta, track)) {
				// beta should have an epsilon transition into alpha
				if (interfaceStates.contains(beta)) {
					a.addEpsilonRule(new ERule(beta, alpha));
					newEpsilons = true;
				}
				// alpha should have an epsilon transition  into beta
				if (interfaceStates.contains(alpha)) {
					b.addEpsilonRule(new ERule(alpha, beta));
					newEpsilons = true;
				}
				it.remove();
			}
		}
		return newEpsilons;
	}

	/**
	 * Returns true--if alpha and beta recognizing non empty intersection language.
	 * <p>
	 * @param aAlpha sub automaton starting with alpha
	 * @param aBeta sub automaton starting with beta
	 * @param alpha starting state of the sub automaton
	 * @param beta starting state of the sub automaton
	 * @param track track
	 * @return true--if alpha and beta are recognizing non empty intersection language
	 */
	private boolean haveNonEmptyIntersectionLanguage(IAutomaton aAlpha, IAutomaton aBeta, State alpha, State beta, Track track) {
		Track.Status status = track.getStatus(alpha, beta);
		switch (status) {
		case COMMON:
			return true;
		case NO_COMMON:
			return false;
		// A pair still being explored counts as empty, which breaks cycles. Only a finite match
		// can mark a pair COMMON.
		case VISITED:
			return false;
		case NEW:
			track.addStatePair(alpha,  beta);
			Set<RRule> usableAlpha = aAlpha.getUsableRules(alpha);
			Set<RRule> usableBeta = aBeta.getUsableRules(beta);
			for (RRule ruleAlpha : usableAlpha) {
				for (RRule ruleBeta : usableBeta) {
					boolean common = true;
					// Rules match when their function symbols are equal; the child state pairs
					// must then intersect position by position, using the arity of ruleAlpha.
					if (ruleAlpha.getFun().equals(ruleBeta.getFun())) {
						for (int i = 0; i < ruleAlpha.getLhsStates().length; i++) {
							State alpha_i = ruleAlpha.getLhsStates()[i];
							State beta_i = ruleBeta.getLhsStates()[i];
							if (!haveNonEmptyIntersectionLanguage(aAlpha, aBeta, alpha_i, beta_i, track)) {
								common = false;
								break;
							}
						}
						if (common) {
							track.setCommon(alpha, beta);
							return true;
						}
					}
				}
			}
			track.setNoCommon(alpha, beta);
			return false;
		}
		// Reached only for a status not listed above.
		return false;
	}

	/**
	 * Gets a.
	 * <p>
	 * @return first automaton
	 */
	public IAutomaton getA() {
		return a;
	}

	/**
	 * Gets b.
	 * <p>
	 * @return second automaton
	 */
	public IAutomaton getB() {
		return b;
	}

	/**
	 * Gets interface states.
	 * <p>
	 * @return interface states
	 */
	public Set<State> getInterfaceStates() {
		return interfaceStates;
	}

	@Override
	public String toString() {
		switch (Printing.getOption()) {
		case PURE:
			return "";
		case MEDIUM:
			return "size A:\n" + a.size()  + "\n" + "size B:\n" + b.size() + "\n";
		default:
			return "Automaton A:\n" + a + "\n" + "Automaton B:\n" + b;
		}
	}

	@Override
	protected GTT clone() {
		// Deep copy of both automata and the interface set, so adding epsilon rules to the copy
		// leaves the cached GTT unchanged.
		IAutomaton aCopy = a.clone();
		IAutomaton bCopy = b.clone();
		Set<State> statesCopy = new HashSet<State>();
		statesCopy.addAll(interfaceStates);
		return new GTT(aCopy, bCopy, statesCopy);
	}


}
