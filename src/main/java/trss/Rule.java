/*
 * Holds a rewrite rule as an immutable left-hand and right-hand term pair and delegates property
 * checks such as linearity, groundness and symbol occurrence to those terms. Conversion to another
 * signature and reversal build new Rule objects over new or shared terms. Equality is structural
 * on both sides. The printed arrow depends on the global Printing option.
 */
package trss;

import funs.FunSymbol;
import funs.Signature;

import main.Printing;

import sorts.FunType;
import sorts.Sort;

public class Rule
{

    private final Term lhs;
    private final Term rhs;


    public Rule(Term lhs, Term rhs)
    {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public boolean isLeftLinear()
    {
        return lhs.isLinear();
    }

    public boolean isLinear()
    {
        // Both argument sorts come from the sides themselves, so the constructor's sort check on
        // the wrapper term always agrees with them.
        Sort[] argSorts = new Sort[2];
        argSorts[0] = lhs.getSort();
        argSorts[1] = rhs.getSort();

        // the rule is linear iff the term f(lhs, rhs) is linear
        try
        {
            FunSymbol f = new FunSymbol("f", new FunType(lhs.getSort(), argSorts));

            // Example: f(x, y) → x is not linear, because x occurs in both arguments of the
            // wrapper term.
            return (new FunTerm(f, lhs, rhs)).isLinear();
        }
        catch (WronglyTypedTerm e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean isLeftGround()
    {
        return lhs.isGround();
    }

    public boolean isRightGround()
    {
        return rhs.isGround();
    }

    public boolean isGround()
    {
        if (lhs.isGround() && rhs.isGround())
        {
            return true;
        }
        return false;
    }

    public Rule getReversed()
    {
        // Swaps the sides. The returned rule shares the same term objects.
        return new Rule(rhs, lhs);
    }

    public Rule getCorrespRule(Signature mostGeneralSig)
    {
        // Both sides are rebuilt against the given signature through the terms' symbol-name
        // lookup.
        return new Rule(lhs.getCorrespTerm(mostGeneralSig),
                        rhs.getCorrespTerm(mostGeneralSig));
    }

    public boolean containsFun(FunSymbol f)
    {
        if (lhs.containsFun(f) || rhs.containsFun(f))
        {
            return true;
        }
        return false;
    }


    public Term getLhs()
    {
        return lhs;
    }

    public Term getRhs()
    {
        return rhs;
    }


    @Override
    public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Null-tolerant hash over both sides, consistent with equals.
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
        result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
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
        Rule other = (Rule) obj;
        if (lhs == null)
		{
			if (other.lhs != null)
				return false;
		}
		else if (!lhs.equals(other.lhs))
			return false;
		if (rhs == null)
		{
			if (other.rhs != null)
				return false;
		}
		else if (!rhs.equals(other.rhs))
			return false;
		return true;
	}

    @Override
    public String toString()
    {
        String to;
        // Picks the arrow from the global output mode. PURE, and any mode not listed, print " ->
        // ".
        switch (Printing.getOption())
        {
            case HTML:
                to = " &rarr; ";
                break;
            case LATEX:
                to = " \\to ";
                break;
            case PURE:
            default:
                to = " -> ";
                break;
        }
        return lhs + to + rhs;
    }

}
