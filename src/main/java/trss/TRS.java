/*
 * Holds an ordered list of rewrite rules and answers questions about the whole system by asking
 * each Rule in turn. Derived systems, such as the reversed one or the one for a given signature,
 * are built as new TRS objects from per-rule results. The canonicity check first has each rule's
 * sides fill shared count and occurrence lists through Term.countConsts. It then needs counts that
 * never rise along the given constant list, with ties broken by order in the occurrence list.
 * Equality and hashing treat the rules as a set.
 */
package trss;

import funs.FunSymbol;
import funs.Signature;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import sorts.Sort;

public class TRS {
    /**
     * The constructor stores the caller's list itself, so addRule and union also change that list.
     */
    private final List<Rule> rules;

    public TRS(List<Rule> rules) {
        this.rules = rules;
    }

    public TRS() {
        rules = new LinkedList<Rule>();
    }

    public void addRule(Rule rule) {
        // Duplicates are found with Rule.equals by a linear scan, so adding n rules one by one
        // costs O(n²) comparisons.
        if (!(rules.contains(rule)))
            rules.add(rule);
    }

    public void addRule(Term lhs, Term rhs) {
        addRule(new Rule(lhs, rhs));
    }

    public void addRules(List<Rule> rules) {
        for (Rule rule : rules) {
            addRule(rule);
        }
    }

    /**
     * Like the other per-rule predicates below, an empty system gives true.
     */
    public boolean isLeftLinear() {
        for (Rule rule : rules)
            if (!(rule.isLeftLinear()))
                return false;
        return true;
    }

    public boolean isLinear() {
        for (Rule rule : rules)
            if (!(rule.isLinear()))
                return false;
        return true;
    }

    public boolean isLeftGround() {
        for (Rule rule : rules)
            if (!(rule.isLeftGround()))
                return false;
        return true;
    }

    public boolean isRightGround() {
        for (Rule rule : rules)
            if (!(rule.isRightGround()))
                return false;
        return true;
    }

    public boolean isGround() {
        for (Rule rule : rules)
            if (!(rule.isGround()))
                return false;
        return true;
    }

    public boolean isARS() {
        // The system counts only if both sides of every rule are constants.
        for (Rule rule : rules)
            if (!rule.getLhs().isConstant() || !rule.getRhs().isConstant())
                return false;
        return true;
    }

    /**
     * Reports whether x shows up in occs before y. isSmallest calls it only for two equal non-zero
     * counts, and it throws if neither term is in the list.
     */
    private boolean xBeforeY(Term x, Term y, List<Term> occs) {
        for (Term t : occs) {
            if (t.equals(x))
                return true;
            else if (t.equals(y))
                return false;
        }
        // something went wrong...
        throw new RuntimeException("Failed to check canonicity of TRS!");
    }

    private void countConsts(List<Term> consts, List<Integer> constCount,
            List<Term> occs) {
        // Left side before right side, rule by rule, so the order in occs follows rule order.
        for (Rule rule : rules) {
            rule.getLhs().countConsts(consts, constCount, occs);
            rule.getRhs().countConsts(consts, constCount, occs);
        }
    }

    private boolean isSmallest(List<Term> consts, List<Integer> constCount,
            List<Term> occs) {
        // Compares neighbouring counts. A pair of zeros ends the check, since the earlier
        // non-increasing test leaves only zeros after it. For counts [3,3,1,0,0], index 0 needs
        // consts 0 to come before consts 1 in occs, indexes 1 and 2 pass, and index 3 returns
        // true.
        for (int i = 0; i < constCount.size() - 1; i++) {
            int x = constCount.get(i).intValue();
            int y = constCount.get(i + 1).intValue();
            if (x == 0 && y == 0)
                return true;
            else if ((y > x)
                    || (x == y && !xBeforeY(consts.get(i), consts.get(i + 1),
                            occs))) {
                return false;
            }
        }
        return true;
    }

    /**
     * consts must not be empty, because constCount.get(0) below would throw. constCount runs
     * parallel to consts.
     */
    public boolean isCanonical(List<Term> consts) {
        List<Integer> constCount = new LinkedList<Integer>();
        List<Term> occs = new LinkedList<Term>();
        for (int i = 0; i < consts.size(); i++)
            constCount.add(0);
        countConsts(consts, constCount, occs);
        int current = constCount.get(0).intValue();
        // Counts must never rise, so [2,3] fails at its second entry.
        for (Integer i : constCount) {
            if (i.intValue() > current)
                return false;
            current = i.intValue();
        }
        return isSmallest(consts, constCount, occs);
    }

    public void union(TRS trs) {
        // Appends without the duplicate check of addRule.
        rules.addAll(trs.getRules());
    }

    public TRS getRevTRS() {
        List<Rule> revRules = new LinkedList<Rule>();
        for (Rule rule : rules) {
            Rule revRule = rule.getReversed();
            // A reversed rule that already exists here is dropped, so {a→b, b→a} yields an empty
            // system, while {a→b} yields {b→a}.
            if (!rules.contains(revRule))
                revRules.add(revRule);
        }
        return new TRS(revRules);
    }

    public boolean containsFun(FunSymbol f) {
        for (Rule rule : rules)
            if (rule.containsFun(f))
                return true;
        return false;
    }

    /**
     * Throws if a rule side is itself a bare Variable, because Variable.collectVarSorts throws.
     */
    public Set<Sort> getVarSorts() {
        Set<Sort> varSorts = new HashSet<Sort>();
        for (Rule rule : rules) {
            rule.getLhs().collectVarSorts(varSorts);
            rule.getRhs().collectVarSorts(varSorts);
        }
        return varSorts;
    }

    public TRS getCorrespTRS(Signature mostGeneralSig) {
        List<Rule> correspRules = new LinkedList<Rule>();
        for (Rule rule : rules) {
            correspRules.add(rule.getCorrespRule(mostGeneralSig));
        }
        return new TRS(correspRules);
    }

    public int size() {
        return rules.size();
    }

    public List<Rule> getRules() {
        // Returns the internal list, so changes to it write through to this system.
        return rules;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // hash the rules as a set, matching the order-independent equals
        result = prime * result
                + ((rules == null) ? 0 : new HashSet<Rule>(rules).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TRS other = (TRS) obj;
        if (rules == null) {
            if (other.rules != null)
                return false;
        } else {
            // Comparing as sets ignores order and repeats, so [r1, r2, r1] equals [r2, r1].
            Set<Object> set1 = new HashSet<Object>();
            set1.addAll(this.rules);
            Set<Object> set2 = new HashSet<Object>();
            set2.addAll(other.rules);
            if (!set1.equals(set2))
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        if (rules.isEmpty())
            return "empty TRS" + "\n";
        StringBuilder str = new StringBuilder();
        for (Rule rule : rules) {
            str.append(rule + "\n");
        }
        return str.toString();
    }
}
