/*
 * Represents an automaton over n parallel tracks. Each RRnRule reads an array of n function
 * symbols, with bottom as padding, from a tuple of argument states and yields one result state.
 * Emptiness and witness terms come from a bottom-up reachability pass (addNewReach), which is then
 * walked back top-down (findTerms). The boolean operations work on this representation: intersect
 * builds a product, union renames states apart, and complement runs union, determinize,
 * complementStates and then simplification. Projection, cylindrification and permutation rewrite
 * the tracks. With no transitions, the isTrue flag picks between accept-everything and
 * accept-nothing. Most operations replace the two sets and then assert sanityCheck, whose
 * invariant needs the states set to equal exactly the states used in the rules.
 */
package automata;

import decision.CombinatoryUtils;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import main.Pair;
import main.Printing;
import main.Utils;

import sorts.Sort;

import trss.FunTerm;
import trss.Term;
import trss.WronglyTypedTerm;

public class RRnAutomaton {
	
	/**
	 * Every rule's symbol array has length n, and its argument array is as long as the largest
	 * arity among its symbols.
	 */
	private Set<RRnRule> transitions;
	/**
	 * Kept equal to the set of states that occur in transitions; sanityCheck enforces this in both
	 * directions.
	 */
	private Set<RRnState> states;
	
	private int n;
	/**
	 * Has meaning only while transitions is empty: true means accept everything, false means
	 * accept nothing.
	 */
	private boolean isTrue;
	
	/**
	 * The caller must pass exactly the states used by the rules, or the assertion fails when
	 * assertions are enabled.
	 */
	public RRnAutomaton(Set<RRnRule> transitions, Set<RRnState> states, int n) {
		this.transitions = transitions;
		this.states = states;
		this.n = n;
		this.isTrue = false;
		assert sanityCheck();
	}
	
	/**
	 * Derives the state set from the rules, so it always matches them.
	 */
	public RRnAutomaton(Set<RRnRule> transitions, int n) {
		this.transitions = transitions;
		this.states = new HashSet<RRnState>();
		for(RRnRule rule: transitions) {
			states.addAll(rule.getStates());
		}
		this.n = n;
		this.isTrue = false;
		assert sanityCheck();
	}
	
	public RRnAutomaton(int n, boolean isTrue) {
		this.transitions = new HashSet<RRnRule>();
		this.states = new HashSet<RRnState>();
		this.n = n;
		this.isTrue = isTrue;
		assert sanityCheck();
	}
	
	/**
	 * Adds to the existing sets in place and skips sanityCheck, so each new rule must already have
	 * n symbols.
	 */
	public void addTransitions(Set<RRnRule> newRules) {
		for (RRnRule newRule: newRules) {
			transitions.add(newRule);
			states.addAll(newRule.getStates());
		}
	}
	
	/**
	 * Makes one pass over remaining. A rule fires once all its argument states are in reach; its
	 * result is added and the rule is removed so it is never tested again. Because reach grows
	 * during the pass, a rule later in the iteration order can fire on a state added earlier in
	 * the same pass. In nonEmpty mode the pass stops at the first firing rule that has a final
	 * result and no bottom symbol, and returns true. The empty poss array makes containsBottom
	 * test every track.
	 */
	private boolean addNewReach(Set<RRnState> reach, Set<RRnRule> remaining, boolean nonEmpty) throws InterruptedException{
		AutomataUtils.checkInterrupted();
		Iterator<RRnRule> it = remaining.iterator();
		int[] poss = new int[0];
		while(it.hasNext()) {
			RRnRule transition = it.next();
			if(reach.containsAll(Arrays.asList(transition.getLhsStates()))) {
				RRnState r = transition.getR();
				if(nonEmpty && r.isFinal() && !containsBottom(transition.getFunSymbols(), poss)) {
					it.remove();
					return true;
				}
				reach.add(r);
				it.remove();
			}
		}
		return false;
	}
	
	/**
	 * Repeats passes until one adds no state. Example: with rules a->q1 and f(q1)->q2 visited with
	 * f first, pass one adds q1, pass two adds q2, and pass three adds nothing and stops.
	 */
	public Set<RRnState> getReachableStates() throws InterruptedException {
		Set<RRnState> reach = new HashSet<RRnState>();
		Set<RRnRule> remaining = new HashSet<RRnRule>();
		remaining.addAll(transitions);
		int n;
		do {
			n = reach.size();
			addNewReach(reach, remaining, false);
		} while(reach.size() > n);
		assert sanityCheck();
		return reach;
	}
	
	/**
	 * The constant forms are decided directly. Otherwise the search ends as soon as a final state
	 * is reached by a rule whose tracks are all free of bottom.
	 */
	public boolean hasNonEmptyLanguage() throws InterruptedException {
		if(isFalseAutomaton()) return false;
		if(isTrueAutomaton()) return true;
		Set<RRnState> reach = new HashSet<RRnState>();
		Set<RRnRule> remaining = new HashSet<RRnRule>();
		remaining.addAll(transitions);
		int n;
		do {
			n = reach.size();
			if(addNewReach(reach, remaining, true)) return true;
		} while(reach.size() > n);
		return false;
	}
	
	/**
	 * Runs the same search as hasNonEmptyLanguage and returns null when it fails. On success it
	 * mutates the automaton: rules that never fired are removed from transitions. The rule that
	 * triggered success was already removed from remaining, so it stays.
	 */
	public Term[] getWitnesses() throws InterruptedException {
		Set<RRnState> reach = new HashSet<RRnState>();	
		Set<RRnRule> remaining = new HashSet<RRnRule>();
		remaining.addAll(transitions);
		boolean found = false;
		int nReach;
		do {
			nReach = reach.size();
			if(addNewReach(reach, remaining, true)) {
				found = true;
				break;
			}
		} while(reach.size() > nReach);
		if(found) {
			// After this, every remaining rule has reachable arguments, so findTerms can always
			// build terms downward.
			transitions.removeAll(remaining);
			RRnState finalState = null;
			// Takes the first final result state in the set's iteration order.
			for(RRnRule rule : transitions) {
				if(rule.getR().isFinal()) {
					finalState = rule.getR();
					break;
				}				
			}
			if(finalState == null) throw new RuntimeException("Failed in getWitnesses!");
			Set<RRnState> visited = new HashSet<RRnState>();
			return findTerms(finalState, visited);
		}
		else return null;
	}
	
	/**
	 * Builds one term per track for state. Among the rules producing state, it picks one whose
	 * argument states are all outside visited and that has the fewest arguments; a nullary rule
	 * ends the search at once. The current state joins visited, so recursion along a path never
	 * repeats a state and terminates. Each child gets its own copy of visited, so sibling branches
	 * do not block each other.
	 */
	private Term[] findTerms(RRnState state, Set<RRnState> visited) {
		RRnRule candidate = null;
		RRnState[] lhsStates = null;
		int minStates = -1;
		visited.add(state);
		for(RRnRule transition : transitions) {
			if(!transition.getR().equals(state)) continue;
			lhsStates = transition.getLhsStates();
			int nStates = transition.getLhsStates().length;
			if(Collections.disjoint(visited, Arrays.asList(lhsStates))) {
				if((minStates == -1 || minStates > nStates)) {					
					candidate = transition;
					minStates = nStates;
					if(nStates == 0) break;
				}
			}
		}
		if(candidate == null) throw new RuntimeException("Failed in findTerms (witness generation)!");
		FunSymbol[] fs = candidate.getFunSymbols();
		lhsStates = candidate.getLhsStates();
		List<Term[]> argTerms = new LinkedList<Term[]>();
		// Makes one argument array per track, sized by that track's own symbol arity.
		for(int i = 0; i < n; i++) {
			argTerms.add(new Term[fs[i].getArity()]);
		}
		for(int i = 0; i < lhsStates.length; i++) {
			Set<RRnState> visitedCopy = new HashSet<RRnState>();
			visitedCopy.addAll(visited);
			Term[] witnesses = findTerms(lhsStates[i], visitedCopy);
			// Child witness j fills argument slot i of track j. Example: with symbols (f, bottom),
			// f of arity 1 and a child result [a, null], track 0 gets f(a) and track 1 gets
			// nothing.
			for(int j = 0; j < witnesses.length; j++) {
				if(witnesses[j] != null) {					
					argTerms.get(j)[i] = witnesses[j];
				}
			}
		}
		Term[] witnesses = new Term[n];
		for(int i = 0; i < n; i++) {
			// A track whose symbol is bottom stays null in the result.
			if(!fs[i].isBottom()) {
				try {
					witnesses[i] = new FunTerm(fs[i], argTerms.get(i));
				} catch (WronglyTypedTerm e) {
					throw new RuntimeException("Failed to generate witnesses!", e);
				}
			}
		}
		return witnesses;
	}
	
	/**
	 * Each key is a state that project replaced by a twin in rule results. Every rule that reads
	 * such a state as an argument is copied once for each choice between the state and its twin,
	 * so the twin feeds the same rules. Example: for argument list [p, p] with p mapped to p',
	 * start with [[p,p]]; at i=0 add [p',p]; at i=1 copy both with index 1 replaced, giving [p,p']
	 * and [p',p']. Four rules result, and re-adding the original has no effect in the set.
	 */
	private void eliminateDoubleStates(Map<RRnState, RRnState> doubleStates) {
		if(doubleStates.isEmpty()) return;
		Set<RRnRule> additionalRules = new HashSet<RRnRule>();
		for(RRnRule transition : transitions) {
			FunSymbol[] fs = transition.getFunSymbols();
			RRnState[] lhsStates = transition.getLhsStates();
			RRnState r = transition.getR();
			List<RRnState[]> newStatesArrays = new LinkedList<RRnState[]>();
			newStatesArrays.add(lhsStates);
			int n = lhsStates.length;
			boolean duplicated = false;
			for(int i = 0; i < n; i++) {
				if(doubleStates.containsKey(lhsStates[i])) {
					RRnState nonFinalR = doubleStates.get(lhsStates[i]);
					int nArrays = newStatesArrays.size();
					for(int j = 0; j < nArrays; j++) {
						RRnState[] newStates = Arrays.copyOf(newStatesArrays.get(j), n);
						newStates[i] = nonFinalR;
						newStatesArrays.add(newStates);
					}
					duplicated = true;
				}
			}
			if(duplicated) {
				for(RRnState[] stateArray : newStatesArrays) {
					additionalRules.add(new RRnRule(fs, stateArray, r));
				}
			}
		}
		transitions.addAll(additionalRules);
		assert sanityCheck();
	}
	
	/**
	 * Used when every rule is nullary. Rules with a non-final result are removed. Each kept rule
	 * records its symbol array in funs, and a later rule whose array is already present there is
	 * removed too. Finally the non-final states are dropped.
	 */
	private void simplifyNeededConsts() {
		HashSet<FunSymbol[]> funs = new HashSet<FunSymbol[]>();
		Iterator<RRnRule> it = transitions.iterator();
		while(it.hasNext()) {
			RRnRule rule = it.next();
			FunSymbol[] fs = rule.getFunSymbols();
			RRnState r = rule.getR();
			if(!r.isFinal() || funs.contains(fs)) it.remove();
			else {
				funs.add(fs);
			}
		}	
		Iterator<RRnState> itStates = states.iterator();
		while(itStates.hasNext()) {
			if(!itStates.next().isFinal()) itStates.remove();
		}
	}
	
	/**
	 * Keeps only rules that are usable bottom-up and also lead to acceptance. A rule is kept when
	 * its result is final or already needed and all its arguments are reachable; its arguments
	 * then become needed. Kept rules leave transitions so each is taken once, and the loop stops
	 * when a pass keeps nothing new. Example: with a->q1, f(q1)->qf (final) and g(q2)->q1 where q2
	 * is unreachable, the f rule and then a->q1 are kept, and g is dropped.
	 */
	public void simplifyNeeded() throws InterruptedException {		
		Set<RRnState> reach = getReachableStates();
		Set<RRnState> needed = new HashSet<RRnState>();
		Set<RRnRule> neededRules = new HashSet<RRnRule>();
		int NNeeded, NRules, NReach;
		do {
			AutomataUtils.checkInterrupted();
			NNeeded = needed.size();
			NRules = neededRules.size();
			NReach = reach.size();
			Iterator<RRnRule> it = transitions.iterator();
			while(it.hasNext()) {
				RRnRule rule = it.next();
				RRnState r = rule.getR();
				List<RRnState> lhsStates = Arrays.asList(rule.getLhsStates());
				if(r == null) {
					System.out.println("rule in simplifyNeeded: " + rule);
					Thread.sleep(20000);
				}
				if((needed.contains(r) || r.isFinal()) && reach.containsAll(lhsStates)) {
					if(r.isFinal()) needed.add(r);
					needed.addAll(lhsStates);
					neededRules.add(rule);
					it.remove();
				}
			}
		} while(needed.size() > NNeeded || neededRules.size() > NRules || reach.size() > NReach);
		// The old transitions set now holds only discarded rules, so it is replaced.
		transitions = neededRules;
		states = needed;
		assert sanityCheck();
	}
	
	/**
	 * Shifts every state id via getRenamed(offset) and rewrites the rules through the same map.
	 * union uses this on its argument to keep ids disjoint.
	 */
	public void renameStates(int offset) {
		Map<RRnState, RRnState> map = new HashMap<RRnState, RRnState>();
		Set<RRnState> newStates = new HashSet<RRnState>();
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		for(RRnState state : states) {
			RRnState newState = state.getRenamed(offset);
			newStates.add(newState);
			map.put(state, newState);
		}
		for(RRnRule transition : transitions) {
			newRules.add(transition.getRenamed(map));
		}
		transitions = newRules;
		states = newStates;
		assert sanityCheck();
	}

	/**
	 * Keeps the tracks listed in positions, in that order. n is updated before the constant check,
	 * so the constant forms also take the new width. Projecting to zero tracks collapses the
	 * automaton to true or false according to emptiness.
	 */
	public void project(int[] positions, Signature signature) throws InterruptedException {
		n = positions.length;
		if(isTrueAutomaton() || isFalseAutomaton()) return;
		if(n == 0) {
			if(hasNonEmptyLanguage()) {
				transitions = new HashSet<RRnRule>();
				states = new HashSet<RRnState>();
				isTrue = true;
				return;
			}
			else {
				transitions = new HashSet<RRnRule>();
				states = new HashSet<RRnState>();
				isTrue = false;
				return;
			}
		}
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Set<RRnState> newStates = new HashSet<RRnState>();
		FunSymbol[] newFs;
		Map<RRnState, RRnState> doubleStates = new HashMap<RRnState, RRnState>();
		for(RRnRule transition : transitions) {
			RRnState r = transition.getR();
			FunSymbol[] fs = transition.getFunSymbols();
			newFs = new FunSymbol[positions.length];
			// A rule that ends in a final state but has bottom on a dropped track sends its result
			// to a replacement state from getComplement. One replacement is shared per state
			// through doubleStates, and eliminateDoubleStates later lets it feed the same rules as
			// the original. Example: positions {0} and rule (f, bottom)(q)->qf give
			// f(q)->replacement of qf.
			if(r.isFinal() && containsBottom(fs, positions)) {
				if(doubleStates.containsKey(r)) {
					r = doubleStates.get(r);
				}
				else {
					RRnState nonFinalR = r.getComplement();
					doubleStates.put(r, nonFinalR);
					r = nonFinalR;
				}
			}
			for(int i = 0; i < positions.length; i++) {
				int pos = positions[i];
				newFs[i] = fs[pos];
			}
			// Rules whose kept symbols are all bottom are dropped. The others have their argument
			// list cut to the largest kept arity.
			if(!allBottom(newFs)) {
				RRnState[] lhsStates = transition.getLhsStates();
				int newArity = Utils.getMaxArity(newFs);
				RRnState[] newLhsStates = Arrays.copyOf(lhsStates, newArity);
				newStates.addAll(Arrays.asList(newLhsStates));
				newStates.add(r);
				newRules.add(new RRnRule(newFs, newLhsStates, r));
			}
		}
		transitions = newRules;
		states = newStates;
		
		eliminateDoubleStates(doubleStates);
		if(!signature.onlyConstants()) simplifyNeeded();
		assert sanityCheck();
	}
	
	/**
	 * Tests for bottom only on tracks not listed in poss. The single index j walks poss alongside
	 * i, so poss must be ascending. Example: fs of length 3 and poss {0,2} test only fs[1].
	 */
	private boolean containsBottom(FunSymbol[] fs, int[] poss) {
		int j = 0;
		for(int i = 0; i < fs.length; i++) {
			if(poss.length > j && poss[j] == i) {
				j++;
			}
			else {
				if(fs[i].isBottom()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true for an empty array.
	 */
	private boolean allBottom(FunSymbol[] fs) {
		for(FunSymbol f : fs) {
			if(!f.isBottom()) return false;
		}
		return true;
	}

	/**
	 * Inserts a new track at pos that may carry any term. The original rules are copied with each
	 * signature symbol at pos.
	 */
	public void cylindrify(int pos, Signature signature) {	
		if(isTrueAutomaton() || isFalseAutomaton()) return;
		Set<RRnRule> newTransitions = new HashSet<RRnRule>();
		FunSymbol[] fs;
		Set<FunSymbol> funs1 = new HashSet<FunSymbol>();
		funs1.addAll(signature.getFuns());
		// In a signature with only constants every rule is nullary, so each rule gets one copy per
		// symbol, no bottom is added and the states stay unchanged.
		if(signature.onlyConstants()) {
			RRnState[] lhsStates = new RRnState[0];
			for(RRnRule transition : transitions) {
				for(FunSymbol f : funs1) {
					// create new transitions for all functions of arity 0 (this includes constant symbols)					
					fs = new FunSymbol[n+1];
					FunSymbol[] oldFs = transition.getFunSymbols();
					int j = 0;
					for(int i = 0; i < fs.length; i++) {
						if(i == pos) {		
							fs[i] = f;
						}
						else {
							fs[i] = oldFs[j];
							j++;
						}
					}
					newTransitions.add(new RRnRule(fs, lhsStates, transition.getR()));
				}
			}
			this.transitions = newTransitions;
			n++;
			return;
		}	
		FunSymbol bottom = Bottom.getBottom();
		// One fresh state per basic sort, with ids above all current states.
		Map<Sort, RRnState> freshStates = AutomataUtils.getStatesForSorts(signature.getBasicSorts(), getMaxState()+1, false);
		// create a transition for each function symbol f at the new position, with bottom at all other positions
		for(FunSymbol f : funs1) {
			fs = new FunSymbol[n+1];
			Arrays.fill(fs, bottom);
			fs[pos] = f;
			Sort[] argSorts = f.getSort().getArgs();
			Sort rhsSort = f.getSort().getRhs();
			RRnState[] lhsStates = new RRnState[f.getArity()];
			for(int i = 0; i < lhsStates.length; i++) {
				lhsStates[i] = freshStates.get(argSorts[i]);
			}
			newTransitions.add(new RRnRule(fs, lhsStates, freshStates.get(rhsSort)));
		}
		// Adding bottom lets old tuples pair with the new track once its term has ended.
		funs1.add(bottom);
		for(RRnRule transition : transitions) {
			for(FunSymbol f : funs1) {
				int lhsLength = transition.getLhsStates().length;
				fs = new FunSymbol[n+1];
				FunSymbol[] oldFs = transition.getFunSymbols();
				int j = 0;
				for(int i = 0; i < fs.length; i++) {
					if(i == pos) {		
						fs[i] = f;
					}
					else {
						fs[i] = oldFs[j];
						j++;
					}
				}
				Sort[] argSorts = f.getSort().getArgs();
				// If the new symbol needs more arguments than the old rule has, the extra
				// positions take the fresh state for that argument's sort. Example: old nullary
				// rule (a)->q with f of sorts (s, s) gives (a, f)(fresh_s, fresh_s)->q.
				if(f.getArity() <= lhsLength) {
					newTransitions.add(new RRnRule(fs, transition.getLhsStates(), transition.getR()));
				}
				else {
					RRnState[] lhsStates = Arrays.copyOf(transition.getLhsStates(), Math.max(f.getArity(), lhsLength));
					for(int i = lhsLength; i < lhsStates.length; i++) {
						lhsStates[i] = freshStates.get(argSorts[i]);
					}
					newTransitions.add(new RRnRule(fs, lhsStates, transition.getR()));
				}
			}			
		}
		this.transitions = newTransitions;
		states.addAll(freshStates.values());
		n++;
		assert sanityCheck();
	}
	
	/**
	 * New track i takes the symbol of old track sigma[i]. n is left unchanged, so sigma must have
	 * length n; for example {1,0} turns (f, g) into (g, f).
	 */
	public void permute(int[] sigma) {
		if(isTrueAutomaton() || isFalseAutomaton()) return;
		Set<RRnRule> newTransitions = new HashSet<RRnRule>();
		Set<RRnState> newStates = new HashSet<RRnState>();
		newStates.addAll(states);
		FunSymbol[] newFs;
		FunSymbol[] oldFs;
		for(RRnRule transition : transitions) {
			oldFs = transition.getFunSymbols();
			newFs = new FunSymbol[sigma.length];
			for(int i = 0; i < sigma.length; i++) {
				newFs[i] = oldFs[sigma[i]];
			}
			newTransitions.add(new RRnRule(newFs, transition.getLhsStates(), transition.getR()));
		}
		transitions = newTransitions;
		assert sanityCheck();
	}
	
	/**
	 * Product construction. Two rules pair only when their symbol arrays are equal element by
	 * element, so their argument lists have equal length by the arity invariant. Each state pair
	 * gets a new state numbered by map.size() at creation, so ids are consecutive from 0. The new
	 * state is final only when both parts are final. With onlyConsts the simplification is
	 * skipped.
	 */
	public void intersect(RRnAutomaton b, boolean onlyConsts) throws InterruptedException {
		if(isFalseAutomaton() || b.isTrueAutomaton()) return;
		if(b.isFalseAutomaton()) {
			transitions = new HashSet<RRnRule>();
			states = new HashSet<RRnState>();
			isTrue = false;
			return;
		}
		if(isTrueAutomaton()) {
			// Takes b's own set objects rather than copies, so both automata share them
			// afterwards.
			transitions = b.getTransitions();
			states = b.getStates();
			n = b.getN();
			isTrue = false;
			assert sanityCheck();
			return;
		}
		if(n != b.getN()) {
			throw new RuntimeException("Cannot intersect automata of different sizes!");
		}
		// The smaller automaton is passed in as the argument, so b itself is overwritten by the
		// product before its sets are taken.
		if(size() < b.size()) {
			b.intersect(this, onlyConsts);
			transitions = b.getTransitions();
			states = b.getStates();
			assert sanityCheck();
			return;
		}
		Set<RRnRule> rulesB = b.getTransitions();
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Map<Pair<RRnState,RRnState>,RRnState> map = new HashMap<Pair<RRnState,RRnState>,RRnState>();
		for(RRnRule transition : transitions) {
			AutomataUtils.checkInterrupted();
			for(RRnRule ruleB : rulesB) {
				if(Arrays.equals(transition.getFunSymbols(), ruleB.getFunSymbols())) {
					RRnState[] lhsA = transition.getLhsStates();
					RRnState[] lhsB = ruleB.getLhsStates();
					RRnState[] lhsStates = new RRnState[lhsA.length];
					for(int i = 0; i < lhsA.length; i++) {
						Pair<RRnState,RRnState> statePair = new Pair<RRnState,RRnState>(lhsA[i], lhsB[i]);
						lhsStates[i] = map.get(statePair);
						if(lhsStates[i] == null) {
							boolean isFinal = lhsA[i].isFinal() && lhsB[i].isFinal();
							lhsStates[i] = new RRnState(map.size(), isFinal);
							map.put(statePair, lhsStates[i]);
						}
					}
					RRnState rA = transition.getR();
					RRnState rB = ruleB.getR();
					Pair<RRnState,RRnState> statePair = new Pair<RRnState,RRnState>(rA, rB);
					RRnState r = map.get(statePair);
					if(r == null) {
						boolean isFinal = rA.isFinal() && rB.isFinal();
						r = new RRnState(map.size(), isFinal);
						map.put(statePair, r);
					}
					newRules.add(new RRnRule(transition.getFunSymbols(), lhsStates, r));
				}
			}
		}
		transitions = newRules;
		states = new HashSet<RRnState>();
		states.addAll(map.values());
		if(!onlyConsts) simplifyNeeded();
		assert sanityCheck();
	}
	
	/**
	 * A true argument makes this automaton true. Otherwise b is renamed in place above this
	 * automaton's largest id, and its rules and states are added.
	 */
	public void union(RRnAutomaton b) {
		if(this.isTrueAutomaton() || b.isFalseAutomaton()) return;
		if(b.isTrueAutomaton()) {
			transitions = new HashSet<RRnRule>();
			states = new HashSet<RRnState>();
			isTrue = true;
			return;
		}
		if(isFalseAutomaton()) {
			transitions = b.getTransitions();
			states = b.getStates();
			n = b.getN();
			return;
		}
		if(n != b.getN()) {
			throw new RuntimeException("Cannot build union of automata with different sizes!");
		}
		// Renaming b above getMaxState() keeps the two state sets disjoint, so the union does not
		// merge states by accident.
		int offset = getMaxState()+1;
		b.renameStates(offset);
		transitions.addAll(b.getTransitions());
		states.addAll(b.getStates());
		assert sanityCheck();
	}
	
	/**
	 * Replaces every state by its getComplement counterpart, both in the state set and at every
	 * position of every rule. A rule that uses a state missing from states throws.
	 */
	public void complementStates() {
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Set<RRnState> newStates = new HashSet<RRnState>();
		Map<RRnState,RRnState> stateMap = new HashMap<RRnState,RRnState>();
		for(RRnState state : states) {
			RRnState newR = state.getComplement();
			newStates.add(newR);
			stateMap.put(state, newR);
		}
		for(RRnRule transition : transitions) {
			RRnState[] lhs = transition.getLhsStates();
			RRnState[] newLhs = new RRnState[lhs.length];
			for(int i = 0; i < lhs.length; i++) {
				if(!stateMap.containsKey(lhs[i])) throw new RuntimeException("Failed in complementStates!");
				newLhs[i] = stateMap.get(lhs[i]);
			}
			if(!stateMap.containsKey(transition.getR())) throw new RuntimeException("Failed in complementStates!");
			RRnState newR = stateMap.get(transition.getR());
			newRules.add(new RRnRule(transition.getFunSymbols(), newLhs, newR));
		}
		transitions = newRules;
		states = newStates;
		assert sanityCheck();
	}
	
	/**
	 * Subset construction. Rules are first grouped by symbol array plus argument list, collecting
	 * all their result states. Nullary groups map each distinct result set to one state. The id
	 * counter stays equal to stateMap.size(), matching the numbering in calculateNewRules.
	 * Non-nullary groups are gathered per symbol array with the marker -1, which means not yet
	 * processed, and are then expanded by determinizeHelper.
	 */
	public void determinize() throws InterruptedException {
		if(isTrueAutomaton() || isFalseAutomaton()) return;
		Map<Pair<List<FunSymbol>,List<RRnState>>,Set<RRnState>> groupedRules = new HashMap<Pair<List<FunSymbol>,List<RRnState>>,Set<RRnState>>();
		for(RRnRule transition : transitions) {
			Pair<List<FunSymbol>,List<RRnState>> lhs = new Pair<List<FunSymbol>,List<RRnState>>(Arrays.asList(transition.getFunSymbols()), Arrays.asList(transition.getLhsStates()));
			if(groupedRules.containsKey(lhs)) {
				groupedRules.get(lhs).add(transition.getR());
			}
			else {
				Set<RRnState> rhsStates = new HashSet<RRnState>();
				rhsStates.add(transition.getR());
				groupedRules.put(lhs, rhsStates);
			}
		}
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Map<Set<RRnState>,RRnState> stateMap = new HashMap<Set<RRnState>,RRnState>();		
		Map<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> groupedSpecial = new HashMap<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>>();
		int id = 0;
		for(Entry<Pair<List<FunSymbol>,List<RRnState>>,Set<RRnState>> group : groupedRules.entrySet()) {
			List<FunSymbol> fs = group.getKey().getFirst();
			RRnState[] lhsStates = group.getKey().getSecond().toArray(new RRnState[0]);
			Set<RRnState> rhsStates = group.getValue();
			if(lhsStates.length == 0) {
				RRnState r;
				if(stateMap.containsKey(rhsStates)) {
					r = stateMap.get(rhsStates);
				}
				else {
					r = new RRnState(id++, containsFinal(rhsStates));
					stateMap.put(rhsStates, r);
				}
				RRnRule newRule = new RRnRule(fs.toArray(new FunSymbol[0]), lhsStates, r);
				newRules.add(newRule);
			}
			else {
				if(groupedSpecial.containsKey(fs)) {
					groupedSpecial.get(fs).getFirst().put(Arrays.asList(lhsStates), rhsStates);
				}
				else {
					Map<List<RRnState>,Set<RRnState>> rulePartMap = new HashMap<List<RRnState>,Set<RRnState>>();
					rulePartMap.put(Arrays.asList(lhsStates), rhsStates);
					groupedSpecial.put(fs, new Pair<Map<List<RRnState>,Set<RRnState>>,Integer>(rulePartMap, -1));
				}
			}
		}
		
		if(!groupedSpecial.isEmpty()) determinizeHelper(groupedSpecial, stateMap, newRules);
		
		transitions = newRules;
		states = new HashSet<RRnState>();
		states.addAll(stateMap.values());
		assert sanityCheck();
	}
	
	/**
	 * Runs rounds over all symbol groups. Each round records the subset-state count, and each
	 * group's marker is set to that count once the group is processed. When a round starts and a
	 * marker already equals the count, no state has appeared since that group's last pass, so the
	 * work is complete and the method returns.
	 */
	private void determinizeHelper(Map<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> groupedSpecial, Map<Set<RRnState>, RRnState> stateMap, Set<RRnRule> rules) throws InterruptedException {
		while(true) {
			int n = stateMap.size();
			for(Entry<List<FunSymbol>,Pair<Map<List<RRnState>,Set<RRnState>>,Integer>> entry : groupedSpecial.entrySet()) {
				if(entry.getValue().getSecond().equals(n)) {
					return;
				}
				Set<RRnRule> newRules = calculateNewRules(entry.getKey().toArray(new FunSymbol[0]), entry.getValue().getFirst(), stateMap, entry.getValue().getSecond());
				rules.addAll(newRules);
				entry.getValue().setSecond(n);
			}
		}
	}
	
	/**
	 * For each argument list in this symbol group, every subset-state containing the original
	 * state at each position is a candidate. All combinations are generated, but only those using
	 * at least one state with id >= n are processed, so earlier combinations are not repeated. The
	 * result subset is the union of results of every group rule whose arguments are contained
	 * position by position in the combination. It loops with n advanced until a pass adds no new
	 * rule. Example: rules f(p)->q1 and f(p')->q2 with subset A={p,p'} give f(A)->{q1,q2}.
	 */
	private Set<RRnRule> calculateNewRules(FunSymbol[] fs, Map<List<RRnState>,Set<RRnState>> rulePartMap, Map<Set<RRnState>,RRnState> stateMap, int n) throws InterruptedException {
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		int nNew;
		do {
			nNew = 0;
			for(Entry<List<RRnState>,Set<RRnState>> entry : rulePartMap.entrySet()) {
				AutomataUtils.checkInterrupted();
				RRnState[] lhsStates = entry.getKey().toArray(new RRnState[0]);
				List<List<Entry<Set<RRnState>,RRnState>>> possibleStates = new LinkedList<List<Entry<Set<RRnState>,RRnState>>>();
				for(RRnState state : lhsStates) {
					List<Entry<Set<RRnState>,RRnState>> newStates = new LinkedList<Entry<Set<RRnState>,RRnState>>();
					for(Entry<Set<RRnState>, RRnState> stateMapping : stateMap.entrySet()) {
						if(stateMapping.getKey().contains(state)) {
							newStates.add(stateMapping);
						}
					}
					possibleStates.add(newStates);
				}
				List<ArrayList<Entry<Set<RRnState>,RRnState>>> combis = CombinatoryUtils.generateCombinations(possibleStates);
				for(List<Entry<Set<RRnState>,RRnState>> combi : combis) {
					AutomataUtils.checkInterrupted();
					if(containsNewState(combi, n)) {
						// generate new rhs state
						Set<RRnState> rhsStates = new HashSet<RRnState>();
						for(Entry<List<RRnState>,Set<RRnState>> ruleBundle : rulePartMap.entrySet()) {
							lhsStates = ruleBundle.getKey().toArray(new RRnState[0]);
							boolean usable = true;
							for(int i = 0; i < lhsStates.length; i++) {
								if(!combi.get(i).getKey().contains(lhsStates[i])) {
									usable = false;
									break;
								}
							}
							if(usable) {
								rhsStates.addAll(ruleBundle.getValue());
							}
						}
						if(!rhsStates.isEmpty()) {
							RRnState r;
							lhsStates = new RRnState[combi.size()];
							for(int i = 0; i < lhsStates.length; i++) {
								lhsStates[i] = combi.get(i).getValue();
							}
							if(stateMap.containsKey(rhsStates)) {
								r = stateMap.get(rhsStates);
							}
							else {
								boolean isFinal = containsFinal(rhsStates);
								r = new RRnState(stateMap.size(), isFinal);
								stateMap.put(rhsStates, r);
							}
							if(newRules.add(new RRnRule(fs, lhsStates, r))) nNew++;
						}
					}
				}
			}
			n = stateMap.size();
		} while(nNew > 0);
		assert sanityCheck();
		return newRules;
	}
	
	/**
	 * An id at or above nNew marks a state created after the last pass; with nNew = -1 every
	 * combination counts as new.
	 */
	private boolean containsNewState(List<Entry<Set<RRnState>,RRnState>> combi, int nNew) {
		for(Entry<Set<RRnState>,RRnState> mapping : combi) {
			if(mapping.getValue().getId() >= nNew) return true;
		}
		return false;
	}
	
	private boolean containsFinal(Set<RRnState> rhsStates) {
		for(RRnState state : rhsStates) {
			if(state.isFinal()) return true;
		}
		return false;
	}
	
	/**
	 * The constant forms just flip the flag. Otherwise the automaton is first unioned with the one
	 * from getAcceptNothingAutomaton for this n and signature, then determinized before
	 * complementStates, because swapping acceptance only complements the language of a
	 * deterministic automaton. The simplification used depends on whether the signature has only
	 * constants.
	 */
	public void complement(Signature signature) throws InterruptedException {
		if(isTrueAutomaton() || isFalseAutomaton()) {
			isTrue = !isTrue;
			return;
		}
		try {
			RRnAutomaton emptyAut = AutomataUtils.getAcceptNothingAutomaton(n, signature);
			union(emptyAut);
			determinize();
			complementStates();
			if(signature.onlyConstants()) simplifyNeededConsts();
			else simplifyNeeded();
			assert sanityCheck();
		} catch (InterruptedException e) {
			throw new InterruptedException();
		}
	}
	
	/**
	 * Each final state is replaced by a non-final state with id + offset, both in the state set
	 * and in rule results. Argument positions of the rules are not rewritten.
	 */
	public void replaceRhsState(int offset) {
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Map<RRnState,RRnState> stateMap = new HashMap<RRnState,RRnState>();
		Iterator<RRnState> it = states.iterator();
		while(it.hasNext()) {
			RRnState state = it.next();
			if(state.isFinal()) {
				stateMap.put(state, new RRnState(state.getId() + offset, false));
				it.remove();
			}
		}
		states.addAll(stateMap.values());
		for(RRnRule transition : transitions) {
			RRnState state = transition.getR();
			if(state.isFinal()) {
				newRules.add(new RRnRule(transition.getFunSymbols(), transition.getLhsStates(), stateMap.get(state)));
			}
			else {
				newRules.add(transition);
			}
		}
		transitions = newRules;
		assert sanityCheck();
	}
	
	/**
	 * Builds a new automaton from the rules whose first track carries bottom; the rule objects are
	 * shared with this one.
	 */
	public RRnAutomaton restrictToBotLeft() {
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		for(RRnRule transition : transitions) {
			if(transition.getFunSymbols()[0].isBottom()) {
				newRules.add(transition);
			}
		}
		return new RRnAutomaton(newRules, n);
	}
	
	/**
	 * Collects states from which argument links lead into a cycle. The depth limit of |states| + 1
	 * also counts as success, since any path that long must repeat a state.
	 */
	public Set<RRnState> getQInf() {
		Set<RRnState> qInf = new HashSet<RRnState>();
		int steps = states.size() + 1;
		for(RRnState state : states) {			
			List<RRnState> track = new LinkedList<RRnState>();
			track.add(state);
			if(isInQInf(state, track, steps)) qInf.add(state);
		}
		return qInf;
	}
	
	/**
	 * Depth-first walk along getReach. It succeeds when a reached state is already on the current
	 * track, meaning a cycle, or when the step budget runs out.
	 */
	private boolean isInQInf(RRnState state, List<RRnState> track, int steps) {
		if(steps <= 0) return true;
		// check cycle
		Set<RRnState> reach = getReach(state);
		for(RRnState reachedState : reach) {
			if(track.contains(reachedState)) {
				return true;
			}
		}
		// no cycle found yet
		for(RRnState nextState : reach) {
			track.add(nextState);
			if(isInQInf(nextState, track, steps-1)) return true;
		}
		track.remove(track.size()-1);
		return false;
	}
	
	/**
	 * Joins the argument states of all rules producing state; nullary rules contribute nothing.
	 */
	private Set<RRnState> getReach(RRnState state) {
		Set<RRnState> reach = new HashSet<RRnState>();
		for(RRnRule transition : transitions) {
			if(transition.getR().equals(state)) {
				reach.addAll(Arrays.asList(transition.getLhsStates()));
			}
		}
		return reach;
	}
	
	/**
	 * Works only on two-track automata. Every rule is copied with all its states made non-final
	 * through getNonFinal. Positions at or beyond the arity of the first track's symbol hold
	 * arguments used only by the second track. For each such position holding a qInf state, one
	 * more copy is added whose result is the original result renamed by offset. Example: (a,
	 * f)(q)->r with a nullary, f unary and q in qInf adds (a, f)(q')->r renamed.
	 */
	public RRnAutomaton getFinR(Set<RRnState> qInf, int offset) {
		if(n != 2) throw new RuntimeException("Wrong automaton size for Fin!");
		Set<RRnRule> newRules = new HashSet<RRnRule>();
		Set<RRnState> newStates = new HashSet<RRnState>();
		for(RRnRule transition : transitions) {			
			FunSymbol[] symbols = transition.getFunSymbols();
			RRnState[] lhsStates = transition.getLhsStates();
			RRnState r = transition.getR();
			int arity = symbols[0].getArity();
			// first copy into non-final states
			int numStates = lhsStates.length;
			RRnState[] oldStates = new RRnState[lhsStates.length];
			for(int i = 0; i < oldStates.length; i++) {
				oldStates[i] = lhsStates[i].getNonFinal();
			}
			RRnRule oldRule = new RRnRule(symbols, oldStates, r.getNonFinal());
			newRules.add(oldRule);
			newStates.addAll(oldRule.getStates());
			// now add copies with a renamed rhs state for transitions having a state from Q_inf beyond the arity of the first symbol
			for(int i = arity; i < numStates; i++) {							
				if(qInf.contains(lhsStates[i])) {
					RRnState newR = transition.getR().getRenamed(offset);
					newRules.add(new RRnRule(symbols, oldStates, newR));
					newStates.add(newR);
				}
			}			
		}		
		return new RRnAutomaton(newRules, newStates, 2);		
	}
	
	/**
	 * Checks the invariants that the mutating operations maintain and prints the first violation
	 * to stderr. It runs only inside assert statements, so it is active only with assertions
	 * enabled. A constant automaton passes only while its state set is empty.
	 */
	private boolean sanityCheck() {
		Set<RRnState> computedStates = new HashSet<RRnState>();
		for(RRnRule transition : transitions) {
			if(Utils.getMaxArity(transition.getFunSymbols()) != transition.getLhsStates().length) {
				System.err.println("Wrong number of argument states in RRn automaton!");
				return false;
			}
			if(transition.getFunSymbols().length != n) {
				System.err.println("Wrong size of function symbol array " + Arrays.toString(transition.getFunSymbols()) + " (should be " + n + ")!");
				return false;
			}
			computedStates.addAll(transition.getStates());
		}
		if(!states.containsAll(computedStates)) {
			System.err.println("Not all states of transitions are in the set of states of this RRn automaton!");
			return false;
		}
		if(!computedStates.containsAll(states)) {
			System.err.println("Not all states of this RRn automaton occur in the transitions!");
			return false;
		}
		if(states.contains(null)) {
			System.err.println("Contains null state!");
			return false;
		}
		return true;
	}

	/**
	 * Counts rules; intersect uses this to decide which side is rebuilt.
	 */
	public int size() {
		return transitions.size();
	}
	
	public boolean isTrueAutomaton() {
		return isTrue;
	}
	
	/**
	 * Any automaton left with no rules counts as false unless its flag says true.
	 */
	public boolean isFalseAutomaton() {
		if(!isTrue && transitions.isEmpty()) return true;
		else return false;
	}

	public Set<RRnRule> getTransitions() {
		return transitions;
	}
	
	/**
	 * Returns 0 for an empty set; callers use the result + 1 as the base for fresh ids.
	 */
	public int getMaxState() {
		int max = 0;
		for(RRnState state : states) {
			int current = state.getId();
			if(current > max) {
				max = current;
			}
		}
		return max;
	}
	
	public Set<RRnState> getStates() {
		return states;
	}

	public int getN() {
		return n;
	}

	/**
	 * Lists the rules only in the default mode and only up to 200 of them.
	 */
	public String toString() {
		switch(Printing.getOption()) {
			case NOTHING:
			case PURE:
				return "";
			case HTML:
			case MEDIUM:				
				if(transitions.isEmpty()) return "automaton representing " + isTrue + "\n";
				else return "size: " + transitions.size() + "\n";
			default:
				if(transitions.isEmpty()) return "automaton representing " + isTrue + "\n";
				if(transitions.size() > 200) {
					return "size: " + transitions.size() + "\n";
				}
				StringBuilder str = new StringBuilder("size: " + transitions.size() + "\n");
				for(RRnRule transition : transitions) {
					str.append(transition + "\n");
				}
				return str.toString();
			}
	}
	
	/**
	 * Copies both sets, but the rules and states in them are shared with the original.
	 */
	@Override
	public RRnAutomaton clone() {
		if(isTrue) return new RRnAutomaton(n, true);
		Set<RRnRule> rulesCopy = new HashSet<RRnRule>();
		Set<RRnState> statesCopy = new HashSet<RRnState>();
		rulesCopy.addAll(transitions);
		statesCopy.addAll(states);
		return new RRnAutomaton(rulesCopy, statesCopy, n);
	}

}
