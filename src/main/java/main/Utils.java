/*
 * Static helpers for building and printing term rewriting systems, plus the computation of a most
 * general sort for each function symbol. getMostGeneralMap drives that computation in three steps:
 * the signature fills a list of atom-type equivalence classes and a per-symbol array of atom
 * types, then every rule's lhs and rhs are walked breadth-first to merge classes wherever the
 * sorts the terms require disagree, and finally each symbol's atom types are replaced through the
 * merged classes to form its sort.
 */
package main;

import funs.FunSymbol;
import funs.Signature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import sorts.AtomType;
import sorts.FunType;
import sorts.NeutralType;
import sorts.Sort;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;

public class Utils {
	
	/**
	 * Inclusive range from "from" up to "to", so countTo(3, 1) gives [1, 2, 3]; the list is empty
	 * when from exceeds to.
	 */
	public static List<Integer> countTo(int to, int from) {
		List<Integer> result = new LinkedList<>();
		for (int i = from; i <= to; i++) {
			result.add(i);
		}
		return result;
	}
	
	/**
	 * Returns 0 for an empty array, since max starts at 0.
	 */
	public static int getMaxArity(FunSymbol[] fs) {
		int max = 0;
		for (FunSymbol f : fs) {
			int arity = f.getArity();
			if (arity > max) {
				max = arity;
			}
		}
		return max;
	}
	
	/**
	 * The name is the arity prefix followed by numSymbols, e.g. arity 2 and 5 give "f5"; every
	 * arity above 2 shares the prefix "h".
	 */
	public static FunSymbol getFunSymbol(int arity, int numSymbols) {
		String prefix = switch (arity) {
		case 0 -> "c";
		case 1 -> "g";
		case 2 -> "f";
		default -> "h";
		};
		return new FunSymbol(prefix + numSymbols, arity);
	}
	
	public static TRS getUnionTRS(List<TRS> trss) {
		TRS unionTRS = new TRS();
		for (TRS trs : trss) {
			unionTRS.addRules(trs.getRules());
		}
		return unionTRS;
	}
	
	public static List<TRS> getTRSList(TRS trs) {
		List<TRS> trss = new LinkedList<>();
		trss.add(trs);
		return trss;
	}
	
	/**
	 * A single TRS is printed without a header; otherwise each gets a "TRS i:" header, and an
	 * empty list yields "".
	 */
	public static String printTRSs(List<TRS> trss) {
		if (trss.size() == 1) {
			return trss.get(0).toString();
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < trss.size(); i++) {
			result.append("TRS " + i + ":\n" + trss.get(i));
			if (i + 1 < trss.size()) {
				result.append('\n');
			}
		}
		return result.toString();
	}
	
	/**
	 * Arity 0 yields the neutral sort itself, while arity n yields a function type taking n
	 * neutral arguments to neutral.
	 */
	public static Sort getSort(int arity) {
		Sort neutral = NeutralType.getType();
		if (arity == 0) {
			return neutral;
		}
		Sort[] args = new Sort[arity];
		Arrays.fill(args, neutral);
		return new FunType(neutral, args);
	}
	
	public static boolean isSimple(TRS trs, Signature sig) {
		if (trs.isGround() ||
				(sig.atMostUnary() && sig.isOneSorted())) {
			return true;
		}
		return false;
	}
	
	/////////////////////////////////////////////////////////////
	// most general type map
	
	// Joins the equivalence classes containing sort1 and sort2, if they differ.
	private static void mergeClasses(Sort sort1, Sort sort2, List<Set<AtomType>> equivClasses) {
		// The first class holding either sort is copied and removed, and the next class holding
		// the other sort absorbs that copy; a class holding both means nothing needs merging.
		Iterator<Set<AtomType>> it = equivClasses.iterator();
		Set<AtomType> tmp = null;
		while (it.hasNext()) {
			Set<AtomType> equivClass = it.next();
			boolean contains1 = equivClass.contains(sort1);
			boolean contains2 = equivClass.contains(sort2);
			if (contains1 && contains2) {
				break;
			}
			if (!contains1 && !contains2) {
				continue;
			}
			if (tmp != null) {
				equivClass.addAll(tmp);
				break;
			}
			tmp = new HashSet<>();
			tmp.addAll(equivClass);
			it.remove();
			
		}
	}
	
	private static void refineClassesTerms(Queue<Term> terms, Queue<Sort> sorts1,
			Map<String, AtomType[]> simpleSig, List<Set<AtomType>> equivClasses) {
		Map<Term, Sort> varSorts = new HashMap<>();
		// The loop stops once one class remains, because no further merge can change anything.
		// Terms and sorts are polled in pairs, so each argument must be queued in the same order
		// as its expected sort.
		while (!terms.isEmpty() && equivClasses.size() > 1) {
			Term t = terms.poll();
			Sort sort1 = sorts1.poll();
			if (t.isVariable()) {
				// All occurrences of a variable have one sort.
				Sort first = varSorts.putIfAbsent(t, sort1);
				if (first != null && !first.equals(sort1)) {
					mergeClasses(first, sort1, equivClasses);
				}
				continue;
			}
			FunTerm funT = (FunTerm) t;
			// sort2 is the sort the symbol yields, while sort1 is the sort its position expects.
			Sort sort2 = t.getSortSimpleSig(simpleSig);
			if (!sort2.equals(sort1)) {
				mergeClasses(sort1, sort2, equivClasses);
			}
			terms.addAll(Arrays.asList(funT.getArgs()));
			sorts1.addAll(
					funT.getArgSortsSimpleSig(simpleSig));
		}
	}
	
	private static void refineEquivClasses(TRS trs, Map<String, AtomType[]> simpleSig, List<Set<AtomType>> equivClasses) {
		// Each rule is refined on its own, since its variables are its own.
		for (Rule rule : trs.getRules()) {
			Queue<Term> terms = new LinkedList<>();
			Queue<Sort> sorts = new LinkedList<>();
			Term l = rule.getLhs();
			Term r = rule.getRhs();
			Sort sortL = l.getSortSimpleSig(simpleSig);
			Sort sortR = r.getSortSimpleSig(simpleSig);
			mergeClasses(sortL, sortR, equivClasses);
			terms.add(l);
			terms.add(r);
			sorts.add(sortL);
			sorts.add(sortR);
			refineClassesTerms(terms, sorts, simpleSig, equivClasses);
		}
	}
	
	/**
	 * The last atom type is the result sort and the rest are argument sorts: [a, b, c] becomes a
	 * function from (a, b) to c, while a one-element array is a constant's sort.
	 */
	private static Sort getMostGeneralSort(
			AtomType[] simpleSort, List<Set<AtomType>> equivClasses) {
		if (simpleSort.length == 1) {
			return simpleSort[0].getMostGeneralSort(equivClasses);
		}
		AtomType[] newArgs = new AtomType[simpleSort.length - 1];
		int i = 0;
		for (; i < newArgs.length; i++) {
			newArgs[i] = simpleSort[i].getMostGeneralSort(equivClasses);
		}
		Sort rhs = simpleSort[i].getMostGeneralSort(equivClasses);
		return new FunType(rhs, newArgs);
	}
	
	public static Map<String, Sort> getMostGeneralMap(Signature signature, TRS trs) {
		List<Set<AtomType>> equivClasses = new LinkedList<>();
		Map<String, AtomType[]> simpleSig = new HashMap<>();
		
		signature.getInitialEquivs(equivClasses, simpleSig);
		
		refineEquivClasses(trs, simpleSig, equivClasses);
		
		Map<String, Sort> mgMap = new HashMap<>();
		
		for (Map.Entry<String, AtomType[]> entry : simpleSig.entrySet()) {
			mgMap.put(entry.getKey(), getMostGeneralSort(entry.getValue(), equivClasses));
		}
		
		return mgMap;
	}
	
	public static List<TRS> getCorrespondingTRSs(
			List<TRS> trss, Signature mostGeneralSig) {
		List<TRS> correspTRSs = new LinkedList<>();
		for (TRS trs : trss) {
			correspTRSs.add(trs.getCorrespTRS(mostGeneralSig));
		}
		return correspTRSs;
	}
}
