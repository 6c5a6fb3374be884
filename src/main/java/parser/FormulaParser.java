/*
 * Parses a textual formula about rewrite relations into a tree of formula objects, by recursive
 * descent over the unread input string. Each parse step returns a Pair of the built formula and
 * the rest of the text, and the caller continues on that rest. parseFormulaHelper reads one unit:
 * a parenthesized, negated or quantified formula, a property keyword, or an "id relation id" atom.
 * Unless asked for a single unit, it hands the unit to getLogicalFormula, which combines units
 * with &, | and =>. getFormula2 and getLogicalFormula2 do the same for the relation-only formulas
 * used as property arguments, and term names are numbered through termVars and TermVarMap.
 */
package parser;

import decision.TermVarMap;

import formulas.And;
import formulas.BinaryRelation;
import formulas.CrAll;
import formulas.CrT;
import formulas.DiaAll;
import formulas.DiaT;
import formulas.Exists;
import formulas.Fin;
import formulas.Forall;
import formulas.Formula;
import formulas.GCrAll;
import formulas.GDiaAll;
import formulas.GNfpAll;
import formulas.GScrAll;
import formulas.GUnAll;
import formulas.GUnc;
import formulas.GWcrAll;
import formulas.Implication;
import formulas.NF;
import formulas.NfpAll;
import formulas.NfpT;
import formulas.Not;
import formulas.Or;
import formulas.RelationType;
import formulas.ScrAll;
import formulas.ScrT;
import formulas.SnAll;
import formulas.SnT;
import formulas.UnAll;
import formulas.UnT;
import formulas.Unc;
import formulas.WcrAll;
import formulas.WcrT;
import formulas.WnAll;
import formulas.WnT;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Pair;

public class FormulaParser {
	
	/**
	 * Maps each term name visible in the current scope to its number from TermVarMap. It is
	 * replaced on each parseFormula call and swapped back after each quantifier body.
	 */
	private HashMap<String, Integer> termVars = new HashMap<String, Integer>();
	
	// ID has min length 1 and can consist of every string without the given forbidden symbols (including whitespaces)
	private final Pattern idPattern = Pattern.compile("[^([(][)],#\\s)]+"); 
	/**
	 * Uses the same name syntax as idPattern, wrapped in literal parentheses, to read property
	 * arguments such as "(t)".
	 */
	private final Pattern parenthID = Pattern.compile("[(]" + idPattern.toString() + "[)]");
	private final Formula stdRel = new BinaryRelation(); // for optional first arg of properties
	
	/**
	 * Resets the name table so names from an earlier call are not looked up again, then parses
	 * with unbound false so that top-level connectives are combined. It rejects any text left over
	 * and any result whose getFreeVars() is non-empty.
	 */
	public Formula parseFormula(String str) {
		termVars = new HashMap<String, Integer>();
		Pair<Formula, String> result = parseFormulaHelper(str, false);
		if (result.getSecond().length() > 0) throw new RuntimeException("Formula not parsable!");
		Formula ret = result.getFirst();
		if (!ret.getFreeVars().isEmpty()) throw new RuntimeException("Formula has to be closed!");
		return ret;
	}
	
	/**
	 * Reads the relation symbol at the start of str and returns its type and the text after it.
	 * Longer symbols are tested before their prefixes ("<->*" before "<->", "->*" and "->be"
	 * before "->", "<-||-" before "<-"), so the shorter match cannot win and leave stray
	 * characters. offset is the symbol length, 3 unless a branch sets it; e.g. "->* y" gives RStar
	 * and rest " y".
	 */
	private Pair<RelationType, String> parseRelation(String str) {
		RelationType type;
		int offset = 3;
		str = str.trim();
		if (str.startsWith("<->*")) {	
			type = RelationType.Conv;
			offset = 4;
		}
		else if (str.startsWith("<->"))	
			type = RelationType.SmallConv;
		else if (str.startsWith("->*"))	type = RelationType.RStar;
		else if (str.startsWith("->+"))	type = RelationType.RPlus;
		else if (str.startsWith("->!"))	type = RelationType.ToNF;
		else if (str.startsWith("-||->")) {	type = RelationType.RPar; offset = 5; }
		else if (str.startsWith("->e"))	type = RelationType.REps; 
		else if (str.startsWith("->be")) {	type = RelationType.RBEps; offset = 4; }
		else if (str.startsWith("->")) {	type = RelationType.RRel; offset = 2; }
		
		else if (str.startsWith("*<-"))	type = RelationType.RStarInv;
		else if (str.startsWith("+<-"))	type = RelationType.RPlusInv;
		else if (str.startsWith("<-!"))	type = RelationType.ToNFInv;
		else if (str.startsWith("!<-"))	type = RelationType.ToNFInv;
		else if (str.startsWith("<-||-")) {	type = RelationType.RParInv; offset = 5; }
		else if (str.startsWith("e<-"))	type = RelationType.REpsInv;
		else if (str.startsWith("be<-")) {	type = RelationType.RBEpsInv; offset = 4; }
		else if (str.startsWith("<-")) {	type = RelationType.RRelInv; offset = 2; }
		
		else if (str.startsWith("join")) {	type = RelationType.Join; offset = 4; }
		else if (str.startsWith("meet")) {	type = RelationType.Meet; offset = 4; }
		else if (myStartsWith(str, '=')) {
			type = RelationType.Eq;
			offset = 1;
		}
		else throw new RuntimeException("Formula not parsable (invalid relation)!");
		return new Pair<RelationType, String>(type, str.substring(offset));
	}
	
	/**
	 * Uses the same connective grammar as getLogicalFormula but reads its operands with
	 * getFormula2, so it combines relation-only formulas inside property arguments. phi is the
	 * left operand that has already been parsed.
	 */
	private Pair<Formula, String> getLogicalFormula2(Formula phi, String str) {
		str = str.trim();
		Pair<Formula, String> result = null;
		
		List<Formula> args = new LinkedList<Formula>();
		args.add(phi);
		
		// Set inside the loop conditions as soon as a connective is seen, before its operand is
		// parsed, so the wrapping step below runs even when only one operand follows.
		boolean isLongLogicalFormula = false;
		
		// && handling
		while (
			(myStartsWith(str, '&') && (isLongLogicalFormula = true) && (result = getFormula2(str.substring(1), true)) != null)
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
		}
			
		// A finished conjunction becomes the left operand of a recursive call, which then handles
		// a following | or =>; e.g. "a & b | c" gives Or(And(a, b), c).
		if (isLongLogicalFormula)
			return getLogicalFormula2(new And(args), str);
	
		// || handling
		while (
			(myStartsWith(str, '|') && (isLongLogicalFormula = true) && (result = getFormula2(str.substring(1), true)) != null)
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
		}
		
		// '&' binds tighter than '|': in "a | b & c" the last disjunct b is taken back and
		// replaced by And(b, c). A following "=>" is left to take the whole disjunction.
		while (myStartsWith(str, '&') && (result = getFormula2(str.substring(1), true)) != null) {
			args.add(new And(args.remove(args.size()-1), result.getFirst()));
			str = result.getSecond().trim();
		}
		
		if (isLongLogicalFormula)
			return getLogicalFormula2(new Or(args), str);
		
		// impl handling
		while (
			(str.startsWith("=>") && (isLongLogicalFormula = true) && ((result = getFormula2(str.substring(2), true)) != null))
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
			// A consequent followed by & or | is first extended by a recursive call, so "a => b &
			// c" gives Implication(a, And(b, c)) rather than ending the implication at b.
			while (
				myStartsWith(str, '&') || myStartsWith(str, '|')
			)	{
				result = getLogicalFormula2(args.remove(args.size()-1), str);
				args.add(result.getFirst());
				str = result.getSecond().trim();
			}
		}
		
		if (isLongLogicalFormula) {
			// Implications group to the right: the args [a, b, c] from "a => b => c" fold from the
			// end into Implication(a, Implication(b, c)).
			int last = args.size()-1;
			phi = args.get(last);
			for (int i = last-1; i >= 0; i--)
				phi = new Implication(args.get(i), phi);
			return getLogicalFormula2(phi, str);
		}
		
		// No connective follows, so the rest is returned already trimmed, and callers can test its
		// first character with myStartsWith directly.
		return new Pair<Formula, String>(phi, str);
	}
	
	// Formula in case unbound is inside of \quantifier or \parenthesis
	private Pair<Formula, String> getFormula2(String str, boolean unbound) {
		str = str.trim();
		if (str.isEmpty()) throw new RuntimeException("Inner binary relation not parsable!");
		
		Formula ret;
		Pair<Formula, String> result;
		
		if (str.charAt(0) == '~') {
			// unbound for \negation does behave the same as the bound variant, that is why we utilize an bound phi
			result = getFormula2(str.substring(1), true);
			// The operand is read unbound, so ~ binds tighter than any connective: "~a & b" yields
			// And(Not(a), b).
			ret = new Not(result.getFirst());
			str = result.getSecond();
		}
		
		else if (str.charAt(0) == '(') {
			// The inner text is read with unbound false, so connectives inside the parentheses are
			// combined before the ')' is required.
			result = getFormula2(str.substring(1), false);
			ret = result.getFirst();
			str = result.getSecond();
			if (!myStartsWith(str, ')')) throw new RuntimeException("Missing closing parenthesis!");
			str = str.substring(1);
		}
		
		else {
			Pair<RelationType, String> r = parseRelation(str);
			// A bare relation symbol becomes an atom with no parsed term ids; the constructor gets
			// the constants -2 and -1 instead.
			ret = new BinaryRelation(r.getFirst(), -2, -1);
			str = r.getSecond();
		}
		if (unbound) return new Pair<Formula, String>(
								ret,
								str
							);
		else return getLogicalFormula2(ret, str);
	}
	
	/**
	 * Extends the already parsed unit phi with any connectives that follow. Each operand is read
	 * with parseFormulaHelper(..., true), so it stops at the next connective. Precedence, tightest
	 * first, is &, |, =>. A run of one connective becomes one n-ary And or Or, and the method
	 * recurses with the combined formula as the new left operand until the rest starts with no
	 * connective.
	 */
	private Pair<Formula, String> getLogicalFormula(Formula phi, String str) {
		str = str.trim();
		Pair<Formula, String> result = null;
		
		List<Formula> args = new LinkedList<Formula>();
		args.add(phi);
		
		boolean isLongLogicalFormula = false;
		
		// && handling
		while (
			(myStartsWith(str, '&') && (isLongLogicalFormula = true) && (result = parseFormulaHelper(str.substring(1), true)) != null)
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
		}
			
		// Example "a & b & c | d": the loop collects [a, b, c], builds And(a, b, c), and the
		// recursive call on "| d" returns Or(And(a, b, c), d).
		if (isLongLogicalFormula)
			return getLogicalFormula(new And(args), str);
	
		// || handling
		while (
			(myStartsWith(str, '|') && (isLongLogicalFormula = true) && (result = parseFormulaHelper(str.substring(1), true)) != null)
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
		}
		
		// A later | nests through the recursion: "a | b & c | d" gives Or(Or(a, And(b, c)), d).
		while (myStartsWith(str, '&') && (result = parseFormulaHelper(str.substring(1), true)) != null) {
			args.add(new And(args.remove(args.size()-1), result.getFirst()));
			str = result.getSecond().trim();
		}
		
		if (isLongLogicalFormula)
			return getLogicalFormula(new Or(args), str);
		
		// impl handling
		while (
			(str.startsWith("=>") && (isLongLogicalFormula = true) && ((result = parseFormulaHelper(str.substring(2), true)) != null))
		)	{
			args.add(result.getFirst());
			str = result.getSecond().trim();
			// The recursive call may also take a further =>: in "a => b & c => d" the second
			// argument becomes Implication(And(b, c), d), which keeps right grouping.
			while (
				myStartsWith(str, '&') || myStartsWith(str, '|')
			)	{
				result = getLogicalFormula(args.remove(args.size()-1), str);
				args.add(result.getFirst());
				str = result.getSecond().trim();
			}
		}
		
		if (isLongLogicalFormula) {
			int last = args.size()-1;
			phi = args.get(last);
			for (int i = last-1; i >= 0; i--)
				phi = new Implication(args.get(i), phi);
			return getLogicalFormula(phi, str);
		}
		
		return new Pair<Formula, String>(phi, str);
	}

	/**
	 * Reads one formula unit from str and returns it with the unread rest. Keyword prefixes are
	 * tested in order, and a keyword comes before any shorter keyword that is its prefix (UNC
	 * before UN, NFP before NF, GUNC before GUN). Input matching no keyword is read as "id
	 * relation id". With unbound true the unit is returned alone; negation, quantifier bodies and
	 * connective operands rely on this.
	 */
	protected Pair<Formula, String> parseFormulaHelper(String str, boolean unbound) {
		str = str.trim();
		if (str.isEmpty()) throw new RuntimeException("Formula not parsable!");
		
		Formula ret;
		Pair<Formula, String> result;
		
		if (str.charAt(0) == '(') {
			// we cant go to bound, since terms in \parenthesis should be propperly considered
			result = parseFormulaHelper(str.substring(1), false);
			ret = result.getFirst();
			str = result.getSecond();
			// The rest is already trimmed here: with unbound false, any non-blank rest passes
			// through getLogicalFormula, which trims it.
			if (!myStartsWith(str, ')')) throw new RuntimeException("Missing closing parenthesis!");
			str = str.substring(1);
		}
		
		else if (str.charAt(0) == '~') {
			// unbound for \negation does behave the same as the bound variant, that is why we utilize an bound phi
			result = parseFormulaHelper(str.substring(1), true);
			ret = new Not(result.getFirst());
			str = result.getSecond();
		}
		
		else if (str.startsWith("forall")) {
			// termVars is copied before the bound names are registered and put back after the
			// body. A bound name therefore maps to its new number only inside the body, and later
			// uses of the same name see the earlier mapping again.
			HashMap<String, Integer> termVarsBefore = (HashMap<String, Integer>) termVars.clone();
			Pair<List<Integer>, String> parsedIDs = parseQuantifiedIDs(str.substring(6));
			str = parsedIDs.getSecond();
			// The body is read unbound, so the quantifier covers only the next unit, and a
			// compound body needs parentheses, as in "forall x, y (x->y & y->x)". Connectives
			// after the body are combined by the enclosing level once termVars is restored.
			result = parseFormulaHelper(str, true);
			ret = new Forall(result.getFirst(), parsedIDs.getFirst());
			str = result.getSecond();
			termVars = termVarsBefore;
		}
					
		else if (str.startsWith("exists")) {
			HashMap<String, Integer> termVarsBefore = (HashMap<String, Integer>) termVars.clone();
			Pair<List<Integer>, String> parsedIDs = parseQuantifiedIDs(str.substring(6));
			str = parsedIDs.getSecond();
			result = parseFormulaHelper(str, true);
			ret = new Exists(result.getFirst(), parsedIDs.getFirst());
			str = result.getSecond();
			termVars = termVarsBefore;
		}
		
		else if (str.startsWith("SN")) {
			try {
				// A parenthesized name selects the per-term form. When parseParenthID throws, the
				// catch falls back to SnAll and consumes only the keyword letters: "SN(t)" gives
				// SnT with t's number, while "SN & ..." gives SnAll.
				Pair<Integer, String> result2 = parseParenthID(str.substring(2));
				ret = new SnT(result2.getFirst());
				str = result2.getSecond();
			}
			catch (RuntimeException e) {
				ret = new SnAll();
				str = str.substring(2);
			}	
		}
		
		else if (str.startsWith("WN")) {
			try {
				Pair<Integer, String> result2 = parseParenthID(str.substring(2));
				ret = new WnT(result2.getFirst());
				str = result2.getSecond();
			}
			catch (RuntimeException e) {
				ret = new WnAll();
				str = str.substring(2);
			}	
		}
		
		else if (str.startsWith("CR")) {
			try {
				Pair<Integer, String> result2 = parseParenthID(str.substring(2));
				ret = new CrT(result2.getFirst());
				str = result2.getSecond();
			}
			catch (RuntimeException e) {
				ret = new CrAll();
				str = str.substring(2);
			}	
		}
		
		else if (str.startsWith("WCR")) {
			try {
				Pair<Integer, String> result2 = parseParenthID(str.substring(3));
				ret = new WcrT(result2.getFirst());
				str = result2.getSecond();
			}
			catch (RuntimeException e) {
				ret = new WcrAll();
				str = str.substring(3);
			}	
		}
		
		else if (str.startsWith("SCR")) {
			// The optional argument may be (relation), (id) or (relation, id). An id of null means
			// none was given, which selects ScrAll; otherwise ScrT is built.
			Pair<Pair<BinaryRelation, Integer>, String> result2 = parseRestrictedRelAndID(str.substring(3));
			BinaryRelation rel = result2.getFirst().getFirst();
			Integer id = result2.getFirst().getSecond();
			str = result2.getSecond();
			
			if (id == null) ret = new ScrAll(rel);
			else ret = new ScrT(rel, id);
		}
		
		else if (str.startsWith("UNC")) {
			ret = new Unc();
			str = str.substring(3);
		}
		
		else if (str.startsWith("UN")) {
			Pair<Pair<BinaryRelation, Integer>, String> result2 = parseRestrictedRelAndID(str.substring(2));
			BinaryRelation rel = result2.getFirst().getFirst();
			Integer id = result2.getFirst().getSecond();
			str = result2.getSecond();			
			
			if (id == null) ret = new UnAll(rel);
			else ret = new UnT(rel, id);	
		}
		
		else if (str.startsWith("NFP")) {
			try {
				Pair<Integer, String> result2 = parseParenthID(str.substring(3));
				ret = new NfpT(result2.getFirst());
				str = result2.getSecond();
			}
			catch (RuntimeException e) {
				ret = new NfpAll();
				str = str.substring(3);
			}	
		}
		
		else if (str.startsWith("GCR")) {
			ret = new GCrAll();
			str = str.substring(3);
		}
		
		else if (str.startsWith("GWCR")) {
			ret = new GWcrAll();
			str = str.substring(4);
		}
		
		else if (str.startsWith("GSCR")) {
			Pair<Pair<BinaryRelation, Integer>, String> result2 = parseRestrictedRelAndID(str.substring(4));
			// The G variants accept only a relation argument; an id in the argument list is
			// rejected.
			if (result2.getFirst().getSecond() != null) throw new RuntimeException("There is no term variant for GSCR, since it is equal to SCR there!");
			BinaryRelation rel = result2.getFirst().getFirst();
			ret = new GScrAll(rel);
			str = result2.getSecond();
		}
		
		else if (str.startsWith("GUNC")) {
			ret = new GUnc();
			str = str.substring(4);
		}
		
		else if (str.startsWith("GUN")) {
			Pair<Pair<BinaryRelation, Integer>, String> result2 = parseRestrictedRelAndID(str.substring(3));
			if (result2.getFirst().getSecond() != null) throw new RuntimeException("There is no term variant for GUN, since it is equal to UN there!");
			BinaryRelation rel = result2.getFirst().getFirst();
			ret = new GUnAll(rel);
			str = result2.getSecond();
		}
		
		else if (str.startsWith("GNFP")) {
			ret = new GNfpAll();
			str = str.substring(4);
		}
		
		else if (str.startsWith("NF")) {
			try {
				// Unlike SN, WN, CR, WCR and NFP, NF has no form without a term, so a missing (id)
				// is reported instead of handled by a fallback.
				Pair<Integer, String> result2 = parseParenthID(str.substring(2));
				ret = new NF(result2.getFirst());
				str = result2.getSecond();
			} catch (RuntimeException e) {
				throw new RuntimeException("Missing paretheses for NF!");
			}
		}
			
		
		else if (str.startsWith("diamond")) {
			// The relation part may be any relation-only formula, not only a single symbol.
			// Without an argument the relation is stdRel.
			Pair<Pair<Formula, Integer>, String> result2 = parseRelAndID(str.substring(7));
			Formula rel = result2.getFirst().getFirst();
			Integer id = result2.getFirst().getSecond();
			str = result2.getSecond();			
			
			if (id == null)	ret = new DiaAll(rel);
			else ret = new DiaT(rel, id);
		}
		
		else if (str.startsWith("Gdiamond")) {
			Pair<Pair<Formula, Integer>, String> result2 = parseRelAndID(str.substring(8));
			if (result2.getFirst().getSecond() != null) throw new RuntimeException("There is no term variant for Gdiamond, since it is equal to diamond there!");
			Formula rel = result2.getFirst().getFirst();
			ret = new GDiaAll(rel);
			str = result2.getSecond();
		}
		
		else if (str.startsWith("Fin")) {
			Pair<Pair<Formula, Integer>, String> result2 = parseRelAndID(str.substring(3));
			Formula rel = result2.getFirst().getFirst();
			Integer id = result2.getFirst().getSecond();
			str = result2.getSecond();			
			
			if (id == null) throw new RuntimeException("Missing id for Fin!");
			ret = new Fin(rel, id);
		}
		
		else {
			// Reads the fallback atom: "x ->* y" reads x, then ->*, then y, and each name is
			// looked up in or added to termVars.
			Pair<Integer, String> firstID = parseID(str);
			Pair<RelationType, String> r = parseRelation(firstID.getSecond());
			Pair<Integer, String> secondID = parseID(r.getSecond());
			str = secondID.getSecond();
			ret = new BinaryRelation(r.getFirst(), firstID.getFirst(), secondID.getFirst());
		}
		// With unbound false and text left, the unit becomes the left operand of
		// getLogicalFormula. That method stops at anything that is not a connective, such as a ')'
		// checked by an enclosing call.
		if (unbound || str.trim().isEmpty()) return new Pair<Formula, String>(ret, str);
		else return getLogicalFormula(ret, str);
	}
	
	/**
	 * Reads the first run of allowed characters and returns its number and the text after it. A
	 * name already in termVars keeps its number, so repeated uses in one scope share it. A new
	 * name gets a number from TermVarMap.addMapping, which is cached in termVars.
	 */
	private Pair<Integer, String> parseID(String str) {
		str = str.trim();
		Matcher idMatch = idPattern.matcher(str);
		if (!idMatch.find())	throw new RuntimeException("Invalid formula!");
		
		int ret;
		String newTerm = idMatch.group(); 
		if (termVars.containsKey(newTerm))
			ret = termVars.get(newTerm);
		else {
			ret = TermVarMap.addMapping(newTerm);
			termVars.put(newTerm, ret);
		}
		
		return new Pair<Integer, String>(ret, str.substring(idMatch.end()));
	}
	
	/**
	 * Works like parseID, but the name must sit in parentheses at the very start (lookingAt, not
	 * find), and the parentheses are stripped before the lookup. It throws when no such name is
	 * there, which the property branches use to pick their form without a term.
	 */
	private Pair<Integer, String> parseParenthID(String str) {
		str = str.trim();
		Matcher idMatch = parenthID.matcher(str);
		
		if (!(myStartsWith(str, '(') && idMatch.lookingAt()))
			throw new RuntimeException("No parenthesized id!");
			
		int ret;
		String newTerm = idMatch.group();

		newTerm = newTerm.substring(1,newTerm.length()-1);
		if (termVars.containsKey(newTerm))
			ret = termVars.get(newTerm);
		else {
			ret = TermVarMap.addMapping(newTerm);
			termVars.put(newTerm, ret);
		}
		
		return new Pair<Integer, String>(ret, str.substring(idMatch.end()));
	}
	
	
	/**
	 * Reads the comma-separated names after forall or exists. Splitting happens on every comma, so
	 * a comma in the body also splits it. When a name is followed by more text, that text and all
	 * later pieces are joined again with commas and returned as the body: " x diamond(->, y)"
	 * yields x and the body " diamond(->, y)".
	 */
	private Pair<List<Integer>, String> parseQuantifiedIDs(String str) {
		List<Integer> ids = new LinkedList<Integer>(); 
		
		String[] tokens = str.split(",");
		for (int i = 0; i < tokens.length - 1; i++) {
			Pair<Integer, String> result = parseID(tokens[i].trim());
			ids.add(result.getFirst());
			str = result.getSecond();
			if (str.length() > 0) {
				for (int j = i+1; j < tokens.length; j++)
					str += ","+tokens[j];
				return new Pair<List<Integer>, String>(ids, str);
			}
		}
		
		int len = tokens.length;
		if (len > 0) {
			// The last piece holds the last name and the start of the body; " y x->y" gives y and
			// the body " x->y". This name always gets a new number from TermVarMap.addMapping,
			// which overwrites any termVars entry for it.
			tokens[len-1] = tokens[len-1].trim();
			Matcher idMatch = idPattern.matcher(tokens[len-1]);	
			if (!idMatch.find())	throw new RuntimeException("Term not parsable!");
			
			int id = TermVarMap.addMapping(idMatch.group());
			termVars.put(idMatch.group(), id);
			
			ids.add(id);
			str = tokens[len-1].substring(idMatch.end());	
		}

		return new Pair<List<Integer>, String>(ids, str);
	}
	
	
	/**
	 * Reads a property's optional argument: nothing, (relation), (id) or (relation, id). It
	 * returns the relation (stdRel if absent), the id (null if absent) and the rest. The relation
	 * is tried first; if that throws, the exception is swallowed and the text is read as an id. So
	 * "(t)" yields stdRel with t's number, while "(->*)" returns at once with RStar and no id.
	 */
	private Pair<Pair<Formula,Integer>, String> parseRelAndID(String str) {
		Formula rel = stdRel;
		Integer id = null;
		str = str.trim();
		if (myStartsWith(str, '(')) {
			try {
				// str has already lost the '(' when a relation parse fails, so the id attempt
				// below starts after it.
				str = str.substring(1);
				Pair<Formula, String> result2 = getFormula2(str, false);
				rel = result2.getFirst();
				str = result2.getSecond().trim();
				
				if (myStartsWith(str, ',')) {
					str = str.substring(1).trim();
				}
				else if (myStartsWith(str, ')')) {
					str = str.substring(1).trim();
					return new Pair<Pair<Formula, Integer>, String>(	// note that we return by the second ensurance of a closing parenthesis
							new Pair<Formula, Integer>(rel, id),
							str
					);
				}
				else throw new Exception();
			}
			catch (Exception e) {}
			
			// A failed id parse is swallowed too; the ')' check below then decides whether the
			// argument was well formed.
			try {
				Pair<Integer, String> result2 = parseID(str);
				id = result2.getFirst();
				str = result2.getSecond().trim();
			}
			catch (Exception e) {}
			
			if (!myStartsWith(str, ')')) throw new RuntimeException("Missing closing parenthesis after property argument!");
			str = str.substring(1).trim();
		}
		
		return new Pair<Pair<Formula, Integer>, String>(	
				new Pair<Formula, Integer>(rel, id),
				str
		);
	}
	
	/**
	 * Narrows parseRelAndID to a single BinaryRelation for which ofRestrictedType() holds.
	 * Compound relation formulas, such as an And of two relations, reach the exception below.
	 */
	private Pair<Pair<BinaryRelation, Integer>, String> parseRestrictedRelAndID(String str) {
		Pair<Pair<Formula, Integer>, String> result = parseRelAndID(str);
		Formula rel = result.getFirst().getFirst();
		if (rel instanceof BinaryRelation) {
			BinaryRelation binRel = (BinaryRelation) rel;
			if (binRel.ofRestrictedType())
				return new Pair<Pair<BinaryRelation, Integer>, String>(
						new Pair<BinaryRelation, Integer>(
								binRel,
								result.getFirst().getSecond()
						),
						result.getSecond()
				);
		}
		throw new RuntimeException("Only relations ->, -||->, ->e and ->be allowed for (G)UN and (G)SCR!");
	}
	
/*** helper methods ***/
	
	private boolean myStartsWith(String str, char c) {
		// True only for a non-empty string whose first character is c. No trimming is done here,
		// so callers trim beforehand.
		return !(str.isEmpty() || str.charAt(0) != c);
	}
	
}
