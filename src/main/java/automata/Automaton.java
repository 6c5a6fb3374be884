/*
 * Holds a tree automaton as a set of plain rules, each a function symbol with argument states and
 * one result state, a set of epsilon rules between two states, and the set of known states.
 * eliminateEpsilonRules folds epsilon rules into plain rules; getSubAutomaton calls it on its
 * result, and clone throws unless it has run. getSubAutomaton keeps only the rules that can lead
 * to a chosen state, leaving this automaton unchanged.
 */
package automata;

import funs.FunSymbol;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Automaton implements IAutomaton
{
  private final Set<RRule> rRules;
  /**
   * Not final because eliminateEpsilonRules replaces it with an empty set.
   */
  private Set<ERule> eRules;
  private final Set<State> states;

  /**
   * Stores the given sets themselves, not copies, so later changes by the caller show here.
   */
  public Automaton(Set<RRule> rRules, Set<ERule> eRules, Set<State> states)
  {
    this.rRules = rRules;
    this.eRules = eRules;
    this.states = states;
  }

  public Automaton(Set<RRule> rRules, Set<State> states)
  {
    this.rRules = rRules;
    this.eRules = new HashSet<ERule>();
    this.states = states;
  }

  /**
   * The state set is gathered from the states the rules mention.
   */
  public Automaton(Set<RRule> rRules)
  {
    this.rRules = rRules;
    this.eRules = new HashSet<ERule>();
    this.states = new HashSet<State>();
    for(RRule rRule : rRules)
      states.addAll(rRule.getStates());
  }

  public Automaton()
  {
    this.rRules = new HashSet<RRule>();
    this.eRules = new HashSet<ERule>();
    this.states = new HashSet<State>();
  }

  public int size()
  {
    return rRules.size() + eRules.size();
  }

  /**
   * Both states of the rule must already be in the state set, else a RuntimeException is thrown.
   */
  public void addEpsilonRule(ERule eRule)
  {
    eRules.add(eRule);
    if(!states.containsAll(eRule.getStates()))
      throw new RuntimeException("Epsilon rules are only possible between states already in the automaton!");
  }

  /**
   * For each plain rule f(q1..qn) -> q and each state p reachable from q by epsilon rules, adds
   * f(q1..qn) -> p, then drops all epsilon rules. Example: a -> q with q -> p and p -> s adds a ->
   * p and a -> s. New rules are gathered apart because rRules is being iterated.
   */
  public void eliminateEpsilonRules()
  {
    Set<RRule> newRRules = new HashSet<RRule>();
    if(!eRules.isEmpty())
    {
      for(RRule rRule : rRules)
      {
        FunSymbol f = rRule.getFun();
        State[] lhsStates = rRule.getLhsStates();
        Set<State> reach = getReachableStates(rRule.getRhsState());
        for(State state : reach)
          newRRules.add(new RRule(f, lhsStates, state));
      }
      rRules.addAll(newRRules);
      eRules = new HashSet<ERule>();
    }
  }

  /**
   * Targets of chains of epsilon rules that leave this state are returned.
   */
  private Set<State> getReachableStates(State state)
  {
    // Breadth-first walk; reach.add returning false keeps a state from being queued twice, so
    // cycles end. The start state is in the result only when a cycle leads back to it.
    Set<State> reach = new HashSet<State>();
    Deque<State> todo = new ArrayDeque<State>();
    todo.add(state);
    while(!todo.isEmpty())
    {
      State from = todo.poll();
      for(ERule eRule : eRules)
        if(eRule.getLeftState().equals(from) && reach.add(eRule.getRightState()))
          todo.add(eRule.getRightState());
    }
    return reach;
  }

  /**
   * Walks backwards from state: a rule is taken once its result state is usable, and then its
   * argument states, or the left state of an epsilon rule, become usable too. It works on copies
   * of the rule sets, so this automaton keeps its rules, as the asserts check; the result holds
   * the usable states, state itself included.
   */
  public Automaton getSubAutomaton(State state)
  {
    int oldSize = size();
    Set<RRule> oldRRules = new HashSet<RRule>();
    Set<ERule> oldERules = new HashSet<ERule>();
    oldRRules.addAll(rRules);
    oldERules.addAll(eRules);
    Set<RRule> newRRules = new HashSet<RRule>();
    Set<ERule> newERules = new HashSet<ERule>();
    Set<State> usable = new HashSet<State>();
    while(!oldRRules.isEmpty() || !oldERules.isEmpty())
    {
      int nStates = usable.size();
      usable.add(state);
      for(Iterator<RRule> it = oldRRules.iterator(); it.hasNext();)
      {
        RRule newRRule = it.next();
        State[] lhsStates = newRRule.getLhsStates();
        State r = newRRule.getRhsState();
        if(usable.contains(r))
        {
          newRRules.add(newRRule);
          usable.addAll(Arrays.asList(lhsStates));
          it.remove();
        }
      }
      if(!oldERules.isEmpty())
      {
        for(Iterator<ERule> it = oldERules.iterator(); it.hasNext();)
        {
          ERule newERule = it.next();
          State l = newERule.getLeftState();
          State r = newERule.getRightState();
          if(usable.contains(r))
          {
            newERules.add(newERule);
            usable.add(l);
            it.remove();
          }
        }
      }
      // Stops once a pass over the plain and epsilon rules adds no new state. It also stops when
      // every rule has been taken.
      if(nStates == usable.size())
        break;
    }
    Automaton subAutomaton = new Automaton(newRRules, newERules, usable);
    assert eRules.containsAll(subAutomaton.eRules) && rRules.containsAll(subAutomaton.rRules);
    subAutomaton.eliminateEpsilonRules();
    assert size() == oldSize;
    return subAutomaton;
  }

  /**
   * Only plain rules whose result is state; epsilon rules are not looked at.
   */
  public Set<RRule> getUsableRules(State state)
  {
    Set<RRule> usable = new HashSet<RRule>();
    for(RRule rRule : rRules)
      if(rRule.getRhsState().equals(state))
        usable.add(rRule);
    return usable;
  }

  /**
   * Getters return the live sets, so changes through them alter this automaton.
   */
  public Set<RRule> getRRules()
  {
    return rRules;
  }

  public Set<ERule> getERules()
  {
    return eRules;
  }

  public Set<State> getStates()
  {
    return states;
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    for(RRule rRule : rRules)
      str.append(rRule + "\n");
    for(ERule eRule : eRules)
      str.append(eRule + "\n");
    return str.toString();
  }

  /**
   * The copy has new sets but shares the rule and state objects.
   */
  @Override
  public IAutomaton clone()
  {
    if(!eRules.isEmpty())
      throw new RuntimeException("Epsilon rules should have been already eliminated!");
    Set<RRule> rRulesCopy = new HashSet<RRule>();
    Set<State> statesCopy = new HashSet<State>();
    rRulesCopy.addAll(rRules);
    statesCopy.addAll(states);
    return new Automaton(rRulesCopy, statesCopy);
  }
}
