/*
 * Static builders for RRn tree automata over a signature's function symbols and sorts. Most
 * helpers turn sorts into states through a shared map or a sort-to-state table, so equal sorts, or
 * equal lists of sorts, share one state; the rule makers then pair function-symbol tuples with
 * those states. getNFComon runs getTermRules before getVarRules, because the latter swaps the
 * per-sort variable entries of the shared term map for one representative variable.
 * getAutomatonFin calls an RRnAutomaton's operations in a fixed order: build finR, add propagation
 * rules, simplify, project, complement. Long steps call checkInterrupted so that a thread
 * interrupt aborts them.
 */
package automata;

import decision.CombinatoryUtils;

import funs.Bottom;
import funs.FunSymbol;
import funs.Signature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import main.Utils;

import sorts.BottomType;
import sorts.NeutralType;
import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

public class AutomataUtils
{
  /**
   * Gives each tuple of n symbols that holds a non-bottom symbol one rule, yet every state is
   * built non-final, so nothing reaches an accepting state. Bottom joins the symbol list only when
   * the signature is not made of constants alone.
   */
  public static RRnAutomaton getAcceptNothingAutomaton(int n, Signature signature)
  throws InterruptedException
  {
    Set<RRnRule> rules = new HashSet<RRnRule>();
    List<FunSymbol> funList = new LinkedList<FunSymbol>();
    Map<List<Sort>, RRnState> map = new HashMap<List<Sort>, RRnState>();
    funList.addAll(signature.getFuns());
    if(!signature.onlyConstants())
      funList.add(Bottom.getBottom());
    List<ArrayList<FunSymbol>> funCombis = CombinatoryUtils.generateNCombis(funList, n);
    checkInterrupted();
    for(ArrayList<FunSymbol> fs : funCombis)
    {
      FunSymbol[] fsArray = fs.toArray(new FunSymbol[0]);
      // The loop only tests whether some symbol in the tuple is not bottom; the rule itself does
      // not depend on i, and break keeps it to one rule per tuple. A tuple of bottoms alone gets
      // no rule.
      for(int i = 0; i < fs.size(); i++)
      {
        if(!fsArray[i].isBottom())
        {
          // Both helpers share map, so a sort list used both for an argument position and for a
          // result maps to the same state.
          RRnState[] lhsStates = getStatesForFuns(fsArray, map);
          RRnState r = getRightState(fsArray, map);
          rules.add(new RRnRule(fsArray, lhsStates, r));
          break;
        }
      }
    }
    return new RRnAutomaton(rules, n);
  }

  
  /**
   * Collects the i-th argument sort of each symbol in the tuple, padding with the bottom type
   * where a symbol has fewer arguments. Example: with f of argument sorts (A, B) and g of argument
   * sort (C), i = 1 gives [B, bottom].
   */
  private static List<Sort> getCurrentSorts(List<Sort[]> argSorts, int i)
  {
    List<Sort> sortList = new ArrayList<Sort>(argSorts.size());
    BottomType botType = BottomType.getType();
    for(int j = 0; j < argSorts.size(); j++)
    {
      Sort[] currentSorts = argSorts.get(j);
      sortList.add(currentSorts.length > i ? currentSorts[i] : botType);
    }
    return sortList;
  }

  /**
   * The state for the tuple's result sorts is created on first use. New states take map.size() as
   * id, so ids run 0, 1, 2, ... across all calls that share the map.
   */
  private static RRnState getRightState(FunSymbol[] fs, Map<List<Sort>, RRnState> map)
  {
    List<Sort> sortList = new ArrayList<Sort>(fs.length);
    for(FunSymbol f : fs)
      sortList.add(f.getSort().getRhs());
    if(map.containsKey(sortList))
      return map.get(sortList);
    RRnState r = new RRnState(map.size(), false);
    map.put(sortList, r);
    return r;
  }
  
  /**
   * The rule's arity is the largest arity in the tuple, and position i takes the state keyed by
   * getCurrentSorts at i. Example: f(A, B) with a constant gives two argument states, keyed [A,
   * bottom] and [B, bottom].
   */
  private static RRnState[] getStatesForFuns(FunSymbol[] fs, Map<List<Sort>, RRnState> map)
  {
    int[] arities = new int[fs.length];
    List<Sort[]> argSorts = new ArrayList<Sort[]>(fs.length);
    int newArity = 0;
    for(int i = 0; i < fs.length; i++)
    {
      argSorts.add(fs[i].getSort().getArgs());
      arities[i] = fs[i].getArity();
      if(arities[i] > newArity)
        newArity = arities[i];
    }
    RRnState[] states = new RRnState[newArity];
    for(int i = 0; i < newArity; i++)
    {
      List<Sort> sortList = getCurrentSorts(argSorts, i);
      if(map.containsKey(sortList))
        states[i] = map.get(sortList);
      else
      {
        states[i] = new RRnState(map.size(), false);
        map.put(sortList, states[i]);
      }
    }
    return states;
  }

  /**
   * The true and false automata are answered directly with one-track automata; any other input
   * gets finR on fresh states, then propagation rules, simplification, projection and complement.
   */
  public static RRnAutomaton getAutomatonFin(RRnAutomaton automaton, Signature signature)
  throws InterruptedException
  {
    if(automaton.isTrueAutomaton())
    {
      if(signature.onlyConstants())
        return new RRnAutomaton(1, true);
      else
        return new RRnAutomaton(1, false);
    }
    
    if(automaton.isFalseAutomaton())
      return new RRnAutomaton(1, true);
    
    // New states start above the largest existing one so they cannot clash with the input's
    // states. Example: a largest state of 4 gives offset 5.
    int offset = automaton.getMaxState() + 1;
    Set<RRnState> qInf = automaton.restrictToBotLeft().getQInf();
    checkInterrupted();
    RRnAutomaton finR = automaton.getFinR(qInf, offset);
    
    Set<RRnRule> propRules = new HashSet<RRnRule>();
    for(RRnRule transition : automaton.getTransitions())
      propRules.addAll(transition.getPropagationRules(offset));
    
    finR.addTransitions(propRules);
    finR.simplifyNeeded();
    // A one-element array holding 0, so the projection is given track position 0 alone.
    int[] poss = new int[1];
    finR.project(poss, signature);
    finR.complement(signature);
    return finR;
  }

  /**
   * Throws RuntimeException for a TRS that is not linear. Each basic sort gets a final state with
   * ids from 0, stored under Variable(0), Variable(1), ... in the term map; which variable pairs
   * with which sort follows the HashMap's iteration order. Left-hand sides go into a set, so
   * duplicates across rules count once.
   */
  public static RRnAutomaton getNFComon(TRS trs, Signature signature)
  throws InterruptedException
  {
    if(!trs.isLinear())
      throw new RuntimeException("The TRS should be left-linear (or at least no sharing between variables of a lhs and the corresponding rhs)!");
    
    Set<Sort> sorts = signature.getBasicSorts();
    Set<RRnRule> transitions = new HashSet<RRnRule>();
    Map<Term, RRnState> map = new HashMap<Term, RRnState>();
    Map<Sort, RRnState> varStates = getStatesForSorts(sorts, 0, true);
    int i = 0;
    for(RRnState varState : varStates.values())
      map.put(new Variable(i++), varState);
    Set<Term> lhss = new HashSet<Term>();
    for(Rule rule : trs.getRules())
      lhss.add(rule.getLhs());
    // Term rules must come first: getVarRules removes these per-sort variable entries and checks
    // its new rules against the ones already in transitions.
    getTermRules(map, varStates, lhss, transitions);
    getVarRules(map, lhss, transitions, signature, varStates);
    RRnAutomaton a = new RRnAutomaton(transitions, 1);
    a.simplifyNeeded();
    return a;
  }

  /**
   * Each left-hand side adds its rules through addRulesForNF with the neutral sort and the shared
   * term map.
   */
  private static void getTermRules(Map<Term, RRnState> map, Map<Sort, RRnState> varStates,
                                   Set<Term> lhss, Set<RRnRule> transitions)
  {
    Sort sort = NeutralType.getType();
    for(Term t : lhss)
    {
      Set<RRnRule> newRules = new HashSet<RRnRule>();
      t.addRulesForNF(sort, map, varStates, lhss, newRules);
      transitions.addAll(newRules);
    }
  }

  /**
   * True when the term is an instance of some left-hand side, stopping at the first match; false
   * for an empty set.
   */
  private static boolean instanceOfAnyLhs(Set<Term> lhss, Term newTerm)
  {
    for(Term lhs : lhss)
      if(newTerm.instanceOf(lhs))
        return true;
    return false;
  }

  /**
   * True when some rule has an equal symbol array and an equal argument-state array, compared
   * element by element; the result state is ignored.
   */
  private static boolean containsLhs(Set<RRnRule> transitions, FunSymbol[] fs, RRnState[] lhsStates)
  {
    for(RRnRule transition : transitions)
    {
      if(Arrays.equals(transition.getFunSymbols(), fs))
        if(Arrays.equals(transition.getLhsStates(), lhsStates))
          return true;
    }
    return false;
  }

  private static RRnState getStateOfSuperterm(Map<Term, RRnState> map, Term newTerm)
  {
    // Of the terms newTerm matches, the most specific one gives the state.
    Term best = null;
    for(Term lhs : map.keySet())
      if(newTerm.instanceOf(lhs) && (best == null || lhs.instanceOf(best)))
        best = lhs;
    // Null when newTerm matches no key. When two matching keys are not instances of each other,
    // the one kept depends on iteration order.
    return best == null ? null : map.get(best);
  }

  /**
   * For each symbol, tries every choice of arity entries of the term map as arguments, and adds a
   * rule for each resulting term that is no instance of any left-hand side and whose symbol and
   * argument states no rule passed in already has.
   */
  private static void getVarRules(Map<Term, RRnState> map, Set<Term> lhss, Set<RRnRule> oldRules,
                                  Signature signature, Map<Sort, RRnState> varStates)
  {
    // The per-sort variable keys are replaced by one Variable(0) bound to a final state with id 0,
    // so a variable argument appears once among the candidates; its state is then looked up by
    // argument sort below.
    for(int i = 0; i < varStates.size(); i++)
      map.remove(new Variable(i));
    RRnState varRepState = new RRnState(0, true);
    map.put(new Variable(0), varRepState);
    Set<RRnRule> newRules = new HashSet<RRnRule>();
    for(FunSymbol f : signature.getFuns())
    {
      FunSymbol[] fs = new FunSymbol[] { f };
      List<Entry<Term, RRnState>> list = new LinkedList<Entry<Term, RRnState>>();
      list.addAll(map.entrySet());
      List<ArrayList<Entry<Term, RRnState>>> termStateCombis = CombinatoryUtils.generateNCombis(list, f.getArity());
      for (ArrayList<Entry<Term, RRnState>> termStateCombi : termStateCombis)
      {
        Term[] args = new Term[f.getArity()];
        Sort[] argSorts = f.getSort().getArgs();
        RRnState[] lhsStates = new RRnState[f.getArity()];
        RRnState r = null;
        // Variable positions take the state of the argument's sort; other positions take the state
        // stored with the term.
        for(int i = 0; i < termStateCombi.size(); i++)
        {
          args[i] = termStateCombi.get(i).getKey();
          if(args[i].isVariable())
            lhsStates[i] = varStates.get(argSorts[i]);
          else
            lhsStates[i] = termStateCombi.get(i).getValue();
        }
        try
        {
          Term newTerm = new FunTerm(f, args);
          // Only the rules passed in are checked, since new rules are collected apart in newRules
          // and merged at the end.
          if(!instanceOfAnyLhs(lhss, newTerm) && !containsLhs(oldRules, fs, lhsStates))
          {
            r = getStateOfSuperterm(map, newTerm);
            // Without a matching stored term, or when only the representative variable matches,
            // the result is the state of f's result sort.
            if(r == null || r.equals(varRepState))
              r = varStates.get(f.getSort().getRhs());
            newRules.add(new RRnRule(fs, lhsStates, r));
          }
        }
        catch (WronglyTypedTerm exc)
        {
          // ill-typed argument combinations are skipped
        }
      }
    }
    oldRules.addAll(newRules);
  }

  /**
   * Gives each sort its own state with the same finality and consecutive ids from id, in the set's
   * iteration order. Example: three sorts and id 0 give ids 0, 1 and 2.
   */
  protected static Map<Sort, RRnState> getStatesForSorts(Set<Sort> sorts, int id, boolean isFinal)
  {
    Map<Sort, RRnState> states = new HashMap<Sort, RRnState>();
    for(Sort sort : sorts)
    {
      states.put(sort, new RRnState(id, isFinal));
      id++;
    }
    return states;
  }
  
  /**
   * One two-track rule per symbol, reading f on both tracks with each argument in the state of its
   * sort and the result in the state of f's result sort, so these rules read only pairs with the
   * same symbol at every node. A sort missing from states yields a null state.
   */
  protected static Set<RRnRule> getMonotonicRules(Signature signature, Map<Sort, RRnState> states)
  {
    Set<RRnRule> transitions = new HashSet<RRnRule>();
    for(FunSymbol f : signature.getFuns())
    {
      FunSymbol[] fs = new FunSymbol[] {f, f};
      RRnState[] lhsStates = new RRnState[f.getArity()];
      Sort[] argSorts = f.getSort().getArgs();
      Sort rhsSort = f.getSort().getRhs();
      for(int i = 0; i < lhsStates.length; i++)
        lhsStates[i] = states.get(argSorts[i]);
      transitions.add(new RRnRule(fs, lhsStates, states.get(rhsSort)));
    }
    return transitions;
  }
  
  /**
   * Final states are numbered from 0 by getStatesForSorts.
   */
  protected static Set<RRnRule> getFinalRules(Signature signature, Set<Sort> varSorts)
  {
    Map<Sort, RRnState> finalStates = getStatesForSorts(varSorts, 0, true);
    return getMonotonicRules(signature, finalStates);
  }
  
  /**
   * For a symbol of arity k, builds k rules: argument i is in the final state of its sort, the
   * others in fresh states, and the result is final. Example: arity 2 gives [final, fresh] and
   * [fresh, final]; constants give none.
   */
  protected static Set<RRnRule> getOneChangeRules(Signature signature, 
                                                        Map<Sort, RRnState> finalStates,
                                                        Map<Sort, RRnState> freshStates)
  {
    Set<RRnRule> transitions = new HashSet<RRnRule>();
    for(FunSymbol f : signature.getFuns())
    {
      FunSymbol[] fs = new FunSymbol[] {f, f};
      int arity = f.getArity();
      Sort[] argSorts = f.getSort().getArgs();
      Sort rhsSort = f.getSort().getRhs();
      RRnState r = finalStates.get(rhsSort);
      RRnState[] template = new RRnState[arity];
      for(int i = 0; i < arity; i++)
        template[i] = freshStates.get(argSorts[i]);
      for(int i = 0; i < arity; i++)
      {
        // Each rule gets its own copy of the template, so setting one position leaves the template
        // and the other rules untouched.
        RRnState[] lhsStates = Arrays.copyOf(template, arity);
        lhsStates[i] = finalStates.get(argSorts[i]);
        transitions.add(new RRnRule(fs, lhsStates, r));
      }
    }
    return transitions;
  }
  
  /**
   * Same shape as getOneChangeRules, but the single changed argument takes the non-final state of
   * its sort while the result stays final.
   */
  protected static Set<RRnRule> getOneChangeRules2(Signature signature, 
                                                         Map<Sort, RRnState> finalStates,
                                                         Map<Sort, RRnState> nonFinalStates,
                                                         Map<Sort, RRnState> freshStates)
  {
    Set<RRnRule> transitions = new HashSet<RRnRule>();
    for(FunSymbol f : signature.getFuns())
    {
      FunSymbol[] fs = new FunSymbol[] {f, f};
      int arity = f.getArity();
      Sort[] argSorts = f.getSort().getArgs();
      Sort rhsSort = f.getSort().getRhs();
      RRnState r = finalStates.get(rhsSort);
      RRnState[] template = new RRnState[arity];
      for(int i = 0; i < arity; i++)
        template[i] = freshStates.get(argSorts[i]);
      for(int i = 0; i < arity; i++)
      {
        RRnState[] lhsStates = Arrays.copyOf(template, arity);
        lhsStates[i] = nonFinalStates.get(argSorts[i]);
        transitions.add(new RRnRule(fs, lhsStates, r));
      }
    }
    return transitions;
  }
  
  // For every non-empty set of argument positions, those positions take the final states, the rest the fresh ones
  protected static Set<RRnRule> getChangeRules(Signature signature,
                                                     Map<Sort, RRnState> finalStates,
                                                     Map<Sort, RRnState> freshStates)
  {
    Set<RRnRule> transitions = new HashSet<RRnRule>();
    for(FunSymbol f : signature.getFuns())
    {
      FunSymbol[] fs = new FunSymbol[] {f, f};
      int arity = f.getArity();
      List<Integer> poss = Utils.countTo(arity - 1, 0);
      Sort[] argSorts = f.getSort().getArgs();
      Sort rhsSort = f.getSort().getRhs();
      RRnState r = finalStates.get(rhsSort);
      RRnState[] freshTemplate = new RRnState[arity];
      RRnState[] finalTemplate = new RRnState[arity];
      for(int i = 0; i < arity; i++)
      {
        freshTemplate[i] = freshStates.get(argSorts[i]);
        finalTemplate[i] = finalStates.get(argSorts[i]);
      }
      // Set sizes run from 1 up to the arity, so a constant, with arity 0, gets no rule here.
      for(int changes = 1; changes <= arity; changes++)
      {
        List<ArrayList<Integer>> result = CombinatoryUtils.generateNCombis(poss, changes);
        for(ArrayList<Integer> changePoss : result)
        {
          RRnState[] lhsStates = new RRnState[arity];
          for(int i = 0; i < f.getArity(); i++)
          {
            if(changePoss.contains(i))
              lhsStates[i] = finalTemplate[i];
            else
              lhsStates[i] = freshTemplate[i];
          }
          transitions.add(new RRnRule(fs, lhsStates, r));
        }
      }
    }
    return transitions;
  }
  
  /**
   * Throws InterruptedException when the current thread's interrupt flag is set; the flag is set
   * again before the throw, so it remains set for callers.
   */
  protected static void checkInterrupted() throws InterruptedException
  {
     if(Thread.currentThread().isInterrupted())
     {
       Thread.currentThread().interrupt();
       throw new InterruptedException();
     }
  }
}
