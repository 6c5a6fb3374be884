package funs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sorts.AtomType;
import sorts.NeutralType;
import sorts.Sort;

/**
 * An insertion-ordered set of function symbols with distinct names. Signatures are equal when
 * they hold the same symbols; they serve as cache keys, so one must not change after use.
 */
public class Signature {

	private final LinkedHashMap<String, FunSymbol> funs;
	private FunSymbol lastFun;

	public Signature() {
		funs = new LinkedHashMap<>();
		lastFun = null;
	}

	/**
	 * A new signature with the same symbols in the same order.
	 */
	Signature copy() {
		Signature sig = new Signature();
		sig.funs.putAll(funs);
		sig.lastFun = lastFun;
		return sig;
	}

	/**
	 * Adds f as the newest symbol. Adding an equal symbol again changes nothing; another symbol of
	 * the same name is an error.
	 */
	public void addFun(FunSymbol f) {
		FunSymbol old = funs.get(f.getName());
		if (old != null) {
			if (old.equals(f)) return;
			throw new RuntimeException("The function symbol \"" + f.getName()
					+ "\" is declared twice with different sorts!");
		}
		funs.put(f.getName(), f);
		lastFun = f;
	}

	/**
	 * The symbols in the order they were added.
	 */
	public Collection<FunSymbol> getFuns() {
		return Collections.unmodifiableCollection(funs.values());
	}

	/**
	 * The newest symbol, or null for the empty signature.
	 */
	public FunSymbol getLastFun() {
		return lastFun;
	}

	/**
	 * The symbol of that name, or null.
	 */
	public FunSymbol getFun(String name) {
		return funs.get(name);
	}

	public boolean onlyConstants() {
		for (FunSymbol f : funs.values()) {
			if (f.getArity() > 0) return false;
		}
		return true;
	}

	public boolean atMostUnary() {
		for (FunSymbol f : funs.values()) {
			if (f.getArity() > 1) return false;
		}
		return true;
	}

	public boolean isOneSorted() {
		return getBasicSorts().size() == 1;
	}

	/**
	 * The atomic sorts (argument and result sorts) of all symbols. A signature without sorted
	 * symbols, the empty one included, has exactly the neutral sort.
	 */
	public Set<Sort> getBasicSorts() {
		Set<Sort> sorts = new LinkedHashSet<>();
		for (FunSymbol f : funs.values()) {
			for (Sort arg : f.getSort().getArgs()) {
				sorts.add(arg);
			}
			sorts.add(f.getSort().getRhs());
		}
		if (sorts.isEmpty()) sorts.add(NeutralType.getType());
		return sorts;
	}

	/**
	 * True if some symbol was declared with an atom type.
	 */
	private boolean isSorted() {
		for (FunSymbol f : funs.values()) {
			if (f.isSorted()) return true;
		}
		return false;
	}

	/**
	 * The symbol of that name, which must have the given arity. An unknown name is added as a new
	 * unsorted symbol of that arity.
	 */
	public FunSymbol getSortedFunForced(String name, int arity) {
		FunSymbol f = funs.get(name);
		if (f == null) {
			f = new FunSymbol(name, arity);
			addFun(f);
		} else if (f.getArity() != arity) {
			throw arityClash(f, arity);
		}
		return f;
	}

	/**
	 * The constant of that name. An unknown name is added as a new unsorted constant when no
	 * symbol is sorted; in a sorted signature it gives null (the caller makes it a variable).
	 */
	public FunSymbol tryGetConstant(String name) {
		FunSymbol f = funs.get(name);
		if (f != null) {
			if (f.getArity() != 0) throw arityClash(f, 0);
			return f;
		}
		if (isSorted()) return null;
		f = new FunSymbol(name, 0);
		addFun(f);
		return f;
	}

	private static RuntimeException arityClash(FunSymbol f, int arity) {
		return new RuntimeException("The function symbol \"" + f + "\" is used with inconsistent arities ("
				+ arity + " and " + f.getArity() + ")!");
	}

	/**
	 * For every symbol with n arguments, n+1 fresh atom types (argument sorts, then the result
	 * sort), each in a class of its own; simpleSig maps the symbol's name to them.
	 */
	public void getInitialEquivs(List<Set<AtomType>> equivClasses, Map<String, AtomType[]> simpleSig) {
		int count = 0;
		for (FunSymbol f : funs.values()) {
			AtomType[] sorts = new AtomType[f.getArity() + 1];
			for (int i = 0; i < sorts.length; i++) {
				sorts[i] = new AtomType("s" + count++);
				Set<AtomType> equivClass = new HashSet<>();
				equivClass.add(sorts[i]);
				equivClasses.add(equivClass);
			}
			simpleSig.put(f.getName(), sorts);
		}
	}

	@Override
	public int hashCode() {
		return funs.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Signature other = (Signature) obj;
		return funs.equals(other.funs);
	}

	/**
	 * One line per symbol: "name : sort" for a sorted symbol, "name : arity" for an unsorted one.
	 */
	@Override
	public String toString() {
		if (funs.isEmpty()) return "empty signature";
		List<String> lines = new ArrayList<>();
		for (FunSymbol f : funs.values()) {
			lines.add(f.getName() + " : " + (f.isSorted() ? f.getSort().toString() : String.valueOf(f.getArity())));
		}
		return String.join("\n", lines);
	}
}
