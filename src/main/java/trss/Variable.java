/*
 * Represents a variable term identified only by its integer id, and equality, hashing and printing
 * depend on that id alone. Term queries get fixed answers: the term is linear, not ground, and
 * matches any variable. It takes the neutral sort in simple-signature analysis and maps to the
 * state registered for its sort when normal-form rules are built. Collecting sorts from a bare
 * variable throws.
 */
package trss;

import automata.RRnRule;
import automata.RRnState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import main.Pair;
import main.Printing;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

public class Variable extends Term {
    private final int id;

    public Variable(int id) {
        this.id = id;
    }

    @Override
    public Set<Integer> getVars() {
        Set<Integer> vars = new HashSet<Integer>();
        vars.add(id);
        return vars;
    }

    @Override
    public boolean isLinear() {
        return true;
    }

    @Override
    public boolean isGround() {
        return false;
    }

    @Override
    public boolean instanceOf(Term t) {
        // Any variable matches, whatever its id.
        if (t.isVariable())
            return true;
        else
            return false;
    }

    @Override
    public boolean hasCorrectVars() {
        // A lone variable reports false here, whatever its id.
        return false;
    }

    /*
     * Helper function for hasCorrectVars.
     * @param currentID
     *        the next expected Variable ID
     * @return <ok , nextID>
     *         ok - true if the variable has ID currentID
     *         nextID - ID for the next Variable (currentID+1)
     */
    @Override
    protected Pair<Boolean, Integer> hasCorrectVarsHelper(Integer currentID) {
        // With currentID 2, id 2 gives (true, 3) and id 5 gives (false, 3).
        return new Pair<Boolean, Integer>((id == currentID.intValue()),
                currentID.intValue() + 1);
    }

    /*
     * returns true if the Term is a variable, false otherwise
     */
    @Override
    public boolean isVariable() {
        return true;
    }

    public int getId() {
        return id;
    }

    @Override
    public Pair<RRnState, Boolean> addRulesForNF(Sort sort,
            Map<Term, RRnState> termStates, Map<Sort, RRnState> varStates,
            Set<Term> lhss, Set<RRnRule> newRules) {
        // Adds no rules and leaves termStates and lhss untouched. It returns the state stored for
        // the sort, or null if there is none, together with false.
        return new Pair<RRnState, Boolean>(varStates.get(sort), false);
    }

    @Override
    public void collectVarSorts(Set<Sort> varSorts) {
        // to find a sort of a variable we need a sort expression
        throw new RuntimeException(
                "Cannot infer the sort of a variable without context!");
    }

    @Override
    public Sort getSortSimpleSig(Map<String, AtomType[]> simpleSig) {
        // Variables are assigned the neutral type.
        return NeutralType.getType();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 + id, so id 4 hashes to 35.
        result = prime * result + id;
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
        Variable other = (Variable) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // For id 3 this prints "<sub>3</sub>", "x_3" or "x3", depending on the global printing
        // option.
        switch (Printing.getOption()) {
            case HTML:
                return new StringBuilder("<sub>").append(id).append("</sub>")
                        .toString();
            case LATEX:
                return new StringBuilder("x_").append(id).toString();
            default:
                return new StringBuilder("x").append(id).toString();
        }
    }
}
