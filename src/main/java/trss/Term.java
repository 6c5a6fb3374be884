package trss;

import automata.RRnRule;
import automata.RRnState;

import funs.FunSymbol;
import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Pair;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

/**
 * Defaults here fit leaf terms: depth 0, no function symbols, neutral sort, and the term is its
 * own corresponding term.
 */
public abstract class Term {
    /**
     * get the id of the variables if occur in the term
     * 
     * @return variable ids
     */
    public abstract Set<Integer> getVars();

    /**
     * check if each variable occurs only once
     * 
     * @return true if each variable occurs only once, false otherwise
     */
    public abstract boolean isLinear();

    /**
     * check if the term is ground
     * 
     * @return true if the term is ground, false otherwise
     */
    public abstract boolean isGround();

    /**
     * get the term's depth
     * 
     * @return 0 for constant and variable, n+1 for t=f(t_1, ..., t_n)
     */
    public int getDepth() {
        return 0;
    }

    /**
     * check if the term's structure is identical with the given one
     * 
     * @param t
     * @return true if the term's structure is identical with the given one,
     *         false otherwise
     */
    public abstract boolean instanceOf(Term t);

    /**
     * A lone Variable always answers false here.
     */
    public abstract boolean hasCorrectVars();

    /**
     * used by hasCorrectVars
     * 
     * @param currentID
     */
    protected abstract Pair<Boolean, Integer> hasCorrectVarsHelper(
            Integer currentID);

    /**
     * returns true if the Term is a constant, false otherwise
     */
    public boolean isConstant() {
        // isARS relies on constant subclasses overriding this.
        return false;
    }

    /**
     * returns true if the Term is a variable, false otherwise
     */
    public boolean isVariable() {
        // Variable overrides this, and its instanceOf depends on it.
        return false;
    }

    /**
     * counts the occurrences of each constant
     * 
     * Updates the counts of the constants by their occurrences.
     * 
     * 
     * @param consts
     * @param constCount
     * @param occs
     */
    public void countConsts(List<Term> consts, List<Integer> constCount,
            List<Term> occs) {
    }

    /**
     * Add new rules to an initial TRS system to get an equivalent TRS in the
     * normal form; create a new state for each variable and create a rules of
     * the form x -> q where x is the Variable and q is the new state added for
     * that variable
     * 
     * @param sort
     * @param termStates
     * @param varStates
     * @param lhss
     * @param newRules
     */
    public abstract Pair<RRnState, Boolean> addRulesForNF(Sort sort,
            Map<Term, RRnState> termStates, Map<Sort, RRnState> varStates,
            Set<Term> lhss, Set<RRnRule> newRules);

    /**
     * check if the term contains the function symbol
     */
    public boolean containsFun(FunSymbol f) {
        // Subclasses holding function symbols must override this for TRS.containsFun to find them.
        return false;
    }

    /**
     * collects the sorts of the variables into the given set
     * 
     * @param varSorts
     */
    public abstract void collectVarSorts(Set<Sort> varSorts);

    /**
     * Same neutral sort that Variable reports for simple signatures.
     */
    public Sort getSort() {
        return NeutralType.getType();
    }

    /**
     * gets the sort of the term (only for use with simple signatures for static
     * analysis)
     * 
     * @param simpleSig
     */
    public abstract Sort getSortSimpleSig(Map<String, AtomType[]> simpleSig);

    /**
     * Returns this same instance, not a copy.
     */
    public Term getCorrespTerm(Signature mostGeneralSig) {
        return this;
    }

    /**
     * Must agree with equals, because TRS compares rules through hash sets and list contains.
     */
    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract String toString();
}
