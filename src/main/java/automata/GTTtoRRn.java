package automata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import main.Pair;

import sorts.Sort;

/**
 * Turns a GTT (A, B) into two-track automata of rewrite relations. A hole reads track 0 with A
 * and track 1 with B in one product (a track that has ended reads Bottom in a padding state);
 * a product rule reaching (q, q) for an interface state q closes the hole and also reaches the
 * hole state of q's sort. Around the holes, per sort states read identical symbols on both
 * tracks and count the holes below them.
 */
public class GTTtoRRn {

	/** padding state: the track has ended */
	private static final State PAD = new State(-1);

	/** the GTT */
	private final GTT gtt;

	/** basic sorts of the signature */
	private final Set<Sort> sorts;

	/**
	 * Constructor.
	 * <p>
	 * @param gtt GTT of the root steps, used (and closed) by this object only
	 * @param sorts basic sorts of the signature
	 */
	public GTTtoRRn(GTT gtt, Set<Sort> sorts) {
		this.gtt = gtt;
		this.sorts = sorts;
	}

	/**
	 * One rewrite step anywhere: one hole in an identity context.
	 */
	public RRnAutomaton getAutomatonR(Signature sig) throws InterruptedException {
		int k = sorts.size();
		Map<Sort, RRnState> id = AutomataUtils.getStatesForSorts(sorts, 0, false);
		Map<Sort, RRnState> done = AutomataUtils.getStatesForSorts(sorts, k, true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, id);
		rules.addAll(AutomataUtils.getOneChangeRules(sig, done, id));
		rules.addAll(getHoleRules(sig, 2 * k, Collections.singletonList(done)));
		return build(rules);
	}

	/**
	 * Rewrite sequences: any number of holes of the closed GTT in an identity context.
	 */
	public RRnAutomaton getAutomatonRStar(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		return getAutomatonRPar(sig);
	}

	/**
	 * At least one step: at least one hole of the closed GTT (each hole is at least one step).
	 */
	public RRnAutomaton getAutomatonRPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		int k = sorts.size();
		Map<Sort, RRnState> id = AutomataUtils.getStatesForSorts(sorts, 0, false);
		Map<Sort, RRnState> done = AutomataUtils.getStatesForSorts(sorts, k, true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, id);
		rules.addAll(AutomataUtils.getChangeRules(sig, done, id));
		rules.addAll(getHoleRules(sig, 2 * k, Collections.singletonList(done)));
		return build(rules);
	}

	/**
	 * Parallel step: any number of holes, the empty step included.
	 */
	public RRnAutomaton getAutomatonRPar(Signature sig) throws InterruptedException {
		int k = sorts.size();
		Map<Sort, RRnState> done = AutomataUtils.getStatesForSorts(sorts, 0, true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, done);
		rules.addAll(getHoleRules(sig, k, Collections.singletonList(done)));
		return build(rules);
	}

	/**
	 * Root step: one hole at the root. The final states are the hole states, one per sort.
	 */
	public RRnAutomaton getAutomatonREps(Signature sig) throws InterruptedException {
		Map<Sort, RRnState> holes = AutomataUtils.getStatesForSorts(sorts, 0, true);
		return build(getHoleRules(sig, sorts.size(), Collections.singletonList(holes)));
	}

	/**
	 * Step strictly below the root, from the root step automaton: its final (hole) states are made
	 * non-final and put into an identity context, one position below the root at the least.
	 * <p>
	 * @param aREps root step automaton (is changed)
	 * @param sig signature
	 * @return automaton for steps below the root
	 */
	public RRnAutomaton rEpsToRBEps(RRnAutomaton aREps, Signature sig) throws InterruptedException {
		if (aREps.isFalseAutomaton() || aREps.isTrueAutomaton())
			return new RRnAutomaton(2, false);
		int offset = aREps.getMaxState() + 1;
		Map<Sort, RRnState> holes = new HashMap<Sort, RRnState>();
		for (RRnRule rule : aREps.getTransitions()) {
			if (rule.getR().isFinal()) {
				holes.put(rule.getFunSymbols()[0].getSort().getRhs(), new RRnState(rule.getR().getId() + offset, false));
			}
		}
		aREps.replaceRhsState(offset);
		int k = sorts.size();
		int start = aREps.getMaxState() + 1;
		Map<Sort, RRnState> id = AutomataUtils.getStatesForSorts(sorts, start, false);
		Map<Sort, RRnState> done = AutomataUtils.getStatesForSorts(sorts, start + k, true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, id);
		rules.addAll(AutomataUtils.getOneChangeRules(sig, done, id));
		for (RRnRule rule : AutomataUtils.getOneChangeRules2(sig, done, holes, id)) {
			// sorts without a root step have no hole state
			if (!Arrays.asList(rule.getLhsStates()).contains(null))
				rules.add(rule);
		}
		aREps.addTransitions(rules);
		aREps.simplifyNeeded();
		return aREps;
	}

	/**
	 * One or more root steps: one hole at the root of the GTT closed under root steps.
	 */
	public RRnAutomaton getAutomatonREpsPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosureEps();
		return getAutomatonREps(sig);
	}

	/**
	 * One or more steps below the root: same root symbol, and below it at least one hole of the
	 * closed GTT.
	 */
	public RRnAutomaton getAutomatonRBEpsPlus(Signature sig) throws InterruptedException {
		gtt.buildTransitiveClosure();
		int k = sorts.size();
		// any number of holes below, at least one hole below, and the root
		Map<Sort, RRnState> any = AutomataUtils.getStatesForSorts(sorts, 0, false);
		Map<Sort, RRnState> some = AutomataUtils.getStatesForSorts(sorts, k, false);
		Map<Sort, RRnState> root = AutomataUtils.getStatesForSorts(sorts, 2 * k, true);
		Set<RRnRule> rules = AutomataUtils.getMonotonicRules(sig, any);
		rules.addAll(AutomataUtils.getChangeRules(sig, some, any));
		rules.addAll(AutomataUtils.getOneChangeRules2(sig, root, some, any));
		rules.addAll(getHoleRules(sig, 3 * k, Arrays.asList(any, some)));
		return build(rules);
	}

	private RRnAutomaton build(Set<RRnRule> rules) throws InterruptedException {
		RRnAutomaton a = new RRnAutomaton(rules, 2);
		a.simplifyNeeded();
		return a;
	}

	/**
	 * Product rules of A (track 0) and B (track 1), with product states numbered from offset. Each
	 * rule reaching (q, q) for an interface state q is copied into the hole state of q's sort of
	 * every given map.
	 */
	private Set<RRnRule> getHoleRules(Signature sig, int offset, List<Map<Sort, RRnState>> holeStates)
			throws InterruptedException {
		Set<RRnRule> rules = new HashSet<RRnRule>();
		Map<Pair<State, State>, RRnState> map = new HashMap<Pair<State, State>, RRnState>();
		Set<State> interfaceStates = gtt.getInterfaceStates();
		Set<RRule> rulesA = gtt.getA().getRRules();
		Set<RRule> rulesB = gtt.getB().getRRules();
		FunSymbol bottom = Bottom.getBottom();
		boolean padding = !sig.onlyConstants();
		for (RRule ruleA : rulesA) {
			AutomataUtils.checkInterrupted();
			for (RRule ruleB : rulesB) {
				FunSymbol[] fs = new FunSymbol[] { ruleA.getFun(), ruleB.getFun() };
				RRnState[] lhs = getProductStates(ruleA.getLhsStates(), ruleB.getLhsStates(), map, offset);
				State rA = ruleA.getRhsState();
				rules.add(new RRnRule(fs, lhs, getProductState(rA, ruleB.getRhsState(), map, offset)));
				if (rA.equals(ruleB.getRhsState()) && interfaceStates.contains(rA)) {
					Sort sort = ruleA.getFun().getSort().getRhs();
					for (Map<Sort, RRnState> holes : holeStates)
						rules.add(new RRnRule(fs, lhs, holes.get(sort)));
				}
			}
			if (padding) {
				FunSymbol[] fs = new FunSymbol[] { ruleA.getFun(), bottom };
				RRnState[] lhs = getProductStates(ruleA.getLhsStates(), new State[0], map, offset);
				rules.add(new RRnRule(fs, lhs, getProductState(ruleA.getRhsState(), PAD, map, offset)));
			}
		}
		if (padding) {
			for (RRule ruleB : rulesB) {
				FunSymbol[] fs = new FunSymbol[] { bottom, ruleB.getFun() };
				RRnState[] lhs = getProductStates(new State[0], ruleB.getLhsStates(), map, offset);
				rules.add(new RRnRule(fs, lhs, getProductState(PAD, ruleB.getRhsState(), map, offset)));
			}
		}
		return rules;
	}

	/**
	 * Pairs the argument states position by position; the shorter side is padded.
	 */
	private RRnState[] getProductStates(State[] lhsA, State[] lhsB, Map<Pair<State, State>, RRnState> map, int offset) {
		RRnState[] lhs = new RRnState[Math.max(lhsA.length, lhsB.length)];
		for (int i = 0; i < lhs.length; i++) {
			lhs[i] = getProductState(i < lhsA.length ? lhsA[i] : PAD, i < lhsB.length ? lhsB[i] : PAD, map, offset);
		}
		return lhs;
	}

	private RRnState getProductState(State a, State b, Map<Pair<State, State>, RRnState> map, int offset) {
		Pair<State, State> pair = new Pair<State, State>(a, b);
		RRnState state = map.get(pair);
		if (state == null) {
			state = new RRnState(offset + map.size(), false);
			map.put(pair, state);
		}
		return state;
	}
}
