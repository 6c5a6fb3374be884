/*
 * Represents a term built from a function symbol applied to argument terms, and implements the
 * recursive queries the Term base declares: variables, linearity, groundness, depth, matching, and
 * constant counting. Construction checks the arity and argument sorts against the symbol's
 * FunType. Every query recurses over the argument array, which is stored as given. equals and
 * hashCode compare structurally, so equal terms work as keys in the state map used by
 * addRulesForNF. That method builds automaton rules that accept exactly the subterms not matching
 * any given left-hand side.
 */
package trss;

import automata.RRnRule;
import automata.RRnState;

import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.Pair;

import sorts.AtomType;
import sorts.Sort;

public class FunTerm extends Term
{
    
    /**
     * The sort of the whole term is the result sort of this symbol's FunType.
     */
    private final FunSymbol f;
    /**
     * Stored as passed in and never copied, so changes to the caller's array, or to the array
     * returned by getArgs, alter this term and its hash.
     */
    private final Term[] args;

    
    /**
     * Builds a term with no arguments and skips the arity and sort checks the other constructors
     * perform.
     */
    public FunTerm(FunSymbol f)
    {
        this.f = f;
        this.args = new Term[0];
    }

    /**
     * Example: if f has sort s1 × s2 → s, then three arguments throw an arity error. An argument
     * whose sort is not exactly the declared one throws a sort error unless it is a variable. The
     * fields are assigned before these checks run.
     */
    public FunTerm(FunSymbol f, Term... args) throws WronglyTypedTerm
    {
        int arity = args.length;
        this.f = f;
        this.args = args;

        Sort[] argSorts = f.getSort().getArgs();
        if (arity != argSorts.length)
        {
            throw new WronglyTypedTerm("The function symbol \"" + f + 
                    "\" is used with inconsistent arities (" + arity + 
                    " and " + argSorts.length + ")!");
        }
        for (int i = 0; i < arity; i++)
        {
            if (!(args[i].isVariable() || args[i].getSort().equals(argSorts[i])))
            {
                throw new WronglyTypedTerm("The function symbol \"" + f + 
                        "\" is used with inconsistent argument sorts!");
            }
        }
    }

    public FunTerm(FunSymbol f, List<Term> args) throws WronglyTypedTerm
    {
        // Copies the list into a fresh array and then runs the same arity and sort checks.
        this(f, args.toArray(new Term[0]));
    }


    @Override
    public Set<Integer> getVars()
    {
        // Collects the union of each argument's variable ids. A term with no arguments gives an
        // empty set.
        Set<Integer> vars = new HashSet<>();

        for (Term term : args)
        {
            vars.addAll(term.getVars());
        }
        return vars;
    }

    @Override
    public boolean isLinear()
    {
        Set<Integer> vars = new HashSet<>();

        for (Term term : args)
        {
            if (!term.isLinear())
            {
                return false;
            }
            // Each argument is checked for linearity on its own first. Only then are its variables
            // compared against those of earlier arguments.
            Set<Integer> newVars = term.getVars();
            for (Integer id : newVars)
            {
                // a variable shared between two arguments breaks linearity
                if (!vars.add(id))
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isGround()
    {
        for (Term term : args)
        {
            if (!term.isGround())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getDepth()
    {
        // Starting from -1 gives a constant depth 0. For f(a, g(b)), the argument b has depth 0,
        // so g(b) is 1 and f is 2.
        int maxDepth = -1;
        
        for (Term term : args)
        {
            int depth = term.getDepth();
            if (depth > maxDepth)
            {
                maxDepth = depth;
            }
        }
        return maxDepth + 1;
    }

    @Override
    public boolean instanceOf(Term t)
    {
        // A variable pattern matches any term.
        if (t.isVariable())
        {
            return true;
        }
        
        // A non-variable pattern is cast to FunTerm, so any other Term kind here fails with a
        // ClassCastException.
        FunTerm tFun = (FunTerm) t;
        
        if (!tFun.getF().equals(this.f))
        {
            return false;
        }

        Term[] argsT = tFun.getArgs();

        // Loops over this term's arity and relies on an equal symbol implying an equal argument
        // count. Example: f(a, g(b)) is an instance of f(x, g(y)).
        for (int i = 0; i < this.args.length; i++)
        {
            if (!this.args[i].instanceOf(argsT[i]))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasCorrectVars()
    {
        return hasCorrectVarsHelper(0).getFirst();
    }

    @Override
    protected Pair<Boolean, Integer> hasCorrectVarsHelper(
            Integer currentID)
    {
        // Threads the counter through the arguments left to right: the id returned for one
        // argument is the input for the next. The first failure stops the walk and returns (false,
        // 0).
        for (Term t : args)
        {
            Pair<Boolean, Integer> result = t.hasCorrectVarsHelper(
                    currentID);
            if (!result.getFirst())
            {
                return new Pair<>(false, 0);
            }
            currentID = result.getSecond();
        }
        return new Pair<>(true, currentID);
    }

    @Override
    public boolean isConstant()
    {
        if (args.length == 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public void countConsts(List<Term> consts, List<Integer> constCount,
            List<Term> occs)
    {
        // Precondition: each constant in the term must already be in consts, and constCount must
        // be index-aligned with it. Otherwise indexOf returns -1 and set throws.
        if (isConstant())
        {
            int i = consts.indexOf(this);
            constCount.set(i, constCount.get(i) + 1);
            // Records each occurrence, duplicates included, in left-to-right order.
            occs.add(this);
            return;
        }
        
        for (Term arg : args)
        {
            arg.countConsts(consts, constCount, occs);
        }
    }


    public FunSymbol getF()
    {
        return f;
    }

    public Term[] getArgs()
    {
        return args;
    }


    @Override
    public Pair<RRnState, Boolean> addRulesForNF(Sort sort, Map<Term,
            RRnState> map, Map<Sort, RRnState> varStates, Set<Term> lhss,
            Set<RRnRule> newRules)
    {
        // Memoised: a term already given a state returns that state with flag false and adds no
        // new rule.
        if (map.containsKey(this))
        {
            return new Pair<>(map.get(this), false);
        }

        RRnState[] states = new RRnState[args.length];

        Sort[] argSorts = getArgSorts();
        boolean instanceOfLhs = false;

        for (int i = 0; i < states.length; i++)
        {
            // Arguments are processed first, each under the sort its position declares. A true
            // flag from any argument marks this whole term as not a normal form.
            Pair<RRnState, Boolean> result = args[i].addRulesForNF(
                    argSorts[i], map, varStates, lhss, newRules);
            states[i] = result.getFirst();
            instanceOfLhs = instanceOfLhs || result.getSecond();
        }

        if (!instanceOfLhs)
        {
            // This lhs scan runs only when no argument already matched.
            for (Term lhs : lhss)
            {
                if (this.instanceOf(lhs))
                {
                    instanceOfLhs = true;
                }
            }
        }
        // a term matching a left-hand side is not a normal form
        if (instanceOfLhs)
        {
            // A matching term is never added to the map, so it is checked again on each later
            // visit.
            return new Pair<>(null, true);
        }

        // The new state is numbered with the map's size before insertion. The rule reads f(states
        // of the arguments) → r.
        RRnState r = new RRnState(map.size(), true);
        map.put(this, r);

        FunSymbol[] fs = new FunSymbol[] { this.f };
        newRules.add(new RRnRule(fs, states, r));

        return new Pair<>(r, false);
    }

    @Override
    public boolean containsFun(FunSymbol f)
    {
        if (this.f.equals(f))
        {
            return true;
        }

        for (Term arg : args)
        {
            if (arg.containsFun(f))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectVarSorts(Set<Sort> varSorts)
    {
        // A variable's sort is taken from the declared sort of its position, not from the variable
        // itself. Example: with f : s1 × s2 → s, f(x, g(y)) adds s1 and then recurses into g(y).
        Sort[] argSorts = f.getSort().getArgs();

        for (int i = 0; i < args.length; i++)
        {
            if (args[i].isVariable())
            {
                varSorts.add(argSorts[i]);
            }
            else
            {
                args[i].collectVarSorts(varSorts);
            }
        }
    }

    @Override
    public Sort getSort()
    {
        return f.getSort().getRhs();
    }

    public Sort[] getArgSorts()
    {
        return f.getSort().getArgs();
    }

    @Override
    public FunTerm getCorrespTerm(Signature mostGeneralSig)
    {
        // Looks up the symbol by name and rebuilds every argument the same way. The checked
        // constructor re-validates sorts, and a mismatch is turned into an unchecked exception.
        FunSymbol newF = mostGeneralSig.getFun(f.getName());

        int arity = args.length;
        Term[] newArgs = new Term[arity];

        for (int i = 0; i < arity; i++)
        {
            newArgs[i] = args[i].getCorrespTerm(mostGeneralSig);
        }
        try
        {
            return new FunTerm(newF, newArgs);
        }
        catch (WronglyTypedTerm e)
        {
            throw new RuntimeException("Failed to get the term corresponding "
                    + "to the most general signature!", e);
        }
    }

    @Override
    public Sort getSortSimpleSig(Map<String, AtomType[]> simpleSig)
    {
        if (!simpleSig.containsKey(f.getName()))
        {
            throw new RuntimeException("Failed to get the sort corresponding "
                    + "to the given signature!");
        }

        // The last entry of the array is the result sort. For an entry {a1, a2, r}, this returns
        // r.
        AtomType[] simpleSort = simpleSig.get(f.getName());

        return simpleSort[simpleSort.length - 1];
    }

    public List<AtomType> getArgSortsSimpleSig(Map<String, AtomType[]> simpleSig)
    {
        if (!simpleSig.containsKey(f.getName()))
        {
            throw new RuntimeException("Failed to get the sort corresponding "
                    + "to the given signature!");
        }

        AtomType[] simpleSort = simpleSig.get(f.getName());

        List<AtomType> argSorts = new LinkedList<>();

        // Copies every entry except the last. For {a1, a2, r}, this gives [a1, a2], and a
        // one-entry array gives an empty list.
        for (int i = 0; i < simpleSort.length - 1; i++)
        {
            argSorts.add(simpleSort[i]);
        }
        return argSorts;
    }


    @Override
    public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the arguments element-wise together with the symbol, matching equals, so
		// structurally equal terms share a hash.
		result = prime * result + Arrays.hashCode(args);
		result = prime * result + ((f == null) ? 0 : f.hashCode());
		return result;
	}

    @Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunTerm other = (FunTerm) obj;
		// Compares arguments element-wise with their own equals, so equality is structural all the
		// way down.
		if (!Arrays.equals(args, other.args))
			return false;
		if (f == null)
		{
			if (other.f != null)
				return false;
		}
		else if (!f.equals(other.f))
			return false;
		return true;
	}

    @Override
    public String toString()
    {
        // Constants print only the symbol name. Other terms print the symbol's toString and then
        // the arguments in parentheses, for example f(a, b).
        if (isConstant())
        {
            return f.getName();
        }

        // args[0] exists here because isConstant has already ruled out zero arguments.
        StringBuilder str = new StringBuilder(f + "(" + args[0]);
        for (int i = 1; i < args.length; i++)
        {
            str.append(", " + args[i]);
        }
        return str + ")";
    }

}
