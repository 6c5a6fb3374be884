/*
 * Reads a file into one string, with line breaks turned into spaces, and consumes it section by
 * section, each section being a parenthesised block recognised by its keyword. Test files fill a
 * sorted signature, a variable table and a list of rewrite systems; synthesis files yield a
 * formula, an unsorted signature and size limits packed into a Synthesis. The fields sig, sigGen,
 * vars and trss live across calls, and parseTerm reads sig and vars, so declarations must come
 * before the rules that use them. Term and rule parsers return a Pair of the parsed value and the
 * unconsumed text.
 */
package parser;

import decision.UnsupportedTRSException;

import formulas.CrAll;
import formulas.Formula;

import funs.CombinedGen;
import funs.FiniteGen;
import funs.FunSymbol;
import funs.InfiniteGen;
import funs.Signature;
import funs.SignatureGenerator;
import funs.StandardGen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.Main;
import main.Pair;

import sorts.AtomType;
import sorts.FunType;
import sorts.NeutralType;
import sorts.Sort;

import synthesis.Synthesis;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

public class Parser {

	private Signature sig;
	private SignatureGenerator sigGen;

	/**
	 * Maps each variable name to its index and sort; it is never cleared, so names and indexes
	 * persist across every section and file parsed by this instance.
	 */
	private final HashMap<String, Pair<Integer, Sort>> vars;
	private List<TRS> trss;

	/**
	 * Used by parseTerm to cut the symbol name off the front of the remaining text.
	 */
	private final Pattern idPattern;

	public Parser() {
		sig = new Signature();
		sigGen = new StandardGen();
		vars = new HashMap<String, Pair<Integer, Sort>>();
		trss = new LinkedList<TRS>();

		idPattern = Pattern.compile("[^([(][)],#\\s)]+");
	}

	public void parseTestFile(String path) throws IOException, UnsupportedTRSException {
		FileReader fileReader = new FileReader(path);
		BufferedReader reader = new BufferedReader(fileReader);
		StringBuilder builder = new StringBuilder();

		String string;
		while ((string = reader.readLine()) != null) {
			builder.append(string + " ");
		}
		string = builder.toString().trim();
		reader.close();

		// Each branch leaves the text so that its next ')' closes the section just handled; the
		// step after the branches then cuts through that ')'.
		while (0 < string.length()) {
			if (string.startsWith("(FUNS")) {
				// A declaration runs only up to its first closing parenthesis. "(FUNS" is tested
				// before "(FUN" because it also starts with "(FUN"; the other order would read the
				// "S" as part of the signature.
				String tmp = string.substring(5, string.indexOf(')'));
				parseSortedSignature(tmp);
			} else
			if (string.startsWith("(FUN")) {
				String tmp = string.substring(4, string.indexOf(')'));
				parseSortedSignature(tmp);
			} else
			if (string.startsWith("(VAR")) {
				String tmp = string.substring(4, string.indexOf(')'));
				parseVars(tmp);
			} else
			if (string.startsWith("(RULES")) {
				// The remainder returned by parseTRS starts at the ')' closing the rules block,
				// which the step after the branches removes.
				Pair<TRS, String> resultTRS = parseTRS(string.substring(6));
				trss.add(resultTRS.getFirst());
				string = resultTRS.getSecond();
			} else
			if (myStartsWith(string, '(')) {
				// An unknown section is skipped whole, nested parentheses included, since the
				// returned remainder begins at its matching ')'.
				string = dropUntilMatchingParenth(string.substring(1)).getSecond();
			}
			else throw new RuntimeException("Failed to parse test file!");
			
			string = string.substring(string.indexOf(')') + 1).trim();
		}
	}

	public Synthesis parseSynthFile(String path) throws IOException {
		FileReader fileReader = new FileReader(path);
		BufferedReader reader = new BufferedReader(fileReader);
		StringBuilder builder = new StringBuilder();

		String string;
		while ((string = reader.readLine()) != null) {
			builder.append(string + " ");
		}
		string = builder.toString().trim();
		reader.close();

		// Defaults for any setting the file leaves out.
		Formula formula = new CrAll();
		int minRules = 0, maxRules = 3, nVars = 1, termSize = 4, depth = -1;
		boolean fixedSig = false;
		boolean opt = false;

		while (0 < string.length()) {
			if (string.startsWith("(FORMULA")) {
				// Unlike the other sections, a formula may hold nested parentheses, so its full
				// body is cut out by matching brackets before the FormulaParser reads it.
				Pair<String, String> strings = dropUntilMatchingParenth(string.substring(8));
				String tmp = strings.getFirst();
				string = strings.getSecond();
				Pair<Formula, String> formulaResult = new FormulaParser().parseFormulaHelper(tmp, false);
				formula = formulaResult.getFirst();
			} else
			if (string.startsWith("(FUNS")) {
				String tmp = string.substring(5, string.indexOf(')'));
				parseUnsortedSignature(tmp);
			} else
			if (string.startsWith("(FUN")) {
				String tmp = string.substring(4, string.indexOf(')'));
				parseUnsortedSignature(tmp);
			} else
			if (string.startsWith("(VARIABLES")) {
				String tmp = string.substring(10, string.indexOf(')'));
				nVars = Integer.parseInt(tmp.trim());
			} else
			if (string.startsWith("(RULES")) {
				String tmp = string.substring(6, string.indexOf(')'));
				Pair<Integer, Integer> nRules = Main.getNRules(tmp);
				minRules = nRules.getFirst(); maxRules = nRules.getSecond();
			} else
			if (string.startsWith("(SIZE")) {
				String tmp = string.substring(5, string.indexOf(')'));
				termSize = Integer.parseInt(tmp.trim());
			} else
			if (string.startsWith("(DEPTH")) {
				String tmp = string.substring(6, string.indexOf(')'));
				depth = Integer.parseInt(tmp.trim());
			} else
			if (myStartsWith(string, '(')) {
				Pair<String, String> strings = dropUntilMatchingParenth(string.substring(1));
				string = strings.getSecond();
				System.out.println("Ignoring unparsable: (" + strings.getFirst() + ")");
			} else if (string.indexOf(')') == -1) {
				// Text with no ')' left could never be skipped.
				throw new RuntimeException("Failed to parse synthesis file!");
			}

			// Text that does not start with '(' but has a later ')' is dropped here up to that ')'
			// without an error.
			string = string.substring(string.indexOf(')') + 1).trim();
		}

		// Without a FUN or FUNS section, sigGen is whatever this instance last set: the
		// StandardGen from the constructor or the result of an earlier parse call.
		return new Synthesis(
			formula, sigGen,
			minRules, maxRules,
			nVars, termSize, depth,
			fixedSig, opt
		);
	}

	// precondition: string was previously a part of a parenthesed formula
	private Pair<String, String> dropUntilMatchingParenth(String string) {
		// Returns the text up to the ')' closing an already opened '(' and the rest starting at
		// that ')'. Nested pairs are copied whole, by recursion when a second '(' comes before the
		// next ')'. Example: "f(g(x)) ) r" recurses on "g(x)) ) r", gets ("g(x)", ") ) r"),
		// appends "f(g(x))" and returns ("f(g(x)) ", ") r").
		StringBuilder dropped = new StringBuilder("");
		boolean finished = false;
		int close;
		do {
			int open = string.indexOf('(');
			int open2 = string.indexOf('(', open + 1);
			close = string.indexOf(')');

			if (open == -1 || open >= close) {
				finished = true;
			} else
			if (open2 != -1 && open2 < close) {
				Pair<String, String> strings = dropUntilMatchingParenth(string.substring(open + 1));
				dropped.append(string.substring(0, open + 1) + strings.getFirst() + ")");
				string = strings.getSecond().substring(1);
			} else {
				dropped.append(string.substring(0, close + 1));
				string = string.substring(close + 1);
			}
		} while (!finished);

		// close comes from the final pass, where no '(' precedes the next ')', so it is the
		// matching one.
		dropped.append(string.substring(0, close));
		return new Pair<>(dropped.toString(), string.substring(close));
	}

	/**
	 * Parses and sets a unsorted signature of the form
	 *
	 * fun_name_1 : arity_1, ..., fun_name_n : arity_n
	 *
	 * @param string string containing the signature description
	 * @precondition signature is unsorted
	 * @postcondition {@link #sig} is set to the parsed signature
	 */
	public void parseUnsortedSignature(String string) {
		// Each call starts a fresh signature, so a later section replaces an earlier one rather
		// than adding to it.
		sig = new Signature();
		String[] tokens = string.split("[,:\\s]+");
		// The arity must be the very next token, so "f:2, g:0" and "f : 2, g : 0" yield f/2 and g/0.
		// An empty name token, left by a leading separator, moves the index on by one only, so names
		// and arities stay paired.
		for (int i = 0; i < tokens.length; i+=2) {
			String name = tokens[i].trim();
			if (name.length() == 0) {i--; continue;}

			try {
				int arity = Integer.valueOf(tokens[i+1].trim());
				sig.addFun(new FunSymbol(name, arity));
			} catch (NumberFormatException e) {
				throw new RuntimeException("Missing arity in specified signature!");
			}
		}
		// The generator is fixed to exactly the symbols just parsed.
		sigGen = new FiniteGen(sig);
	}

	/**
	 * Parses and sets a sorted signature of the form
	 *
	 * fun_name_1 : sort_1 fun_name_2 : sort_2 ... fun_name_n : sort_n
	 *
	 * @param string string containing the signature description
	 * @precondition signature is sorted
	 * @postcondition {@link #sig} is set to the parsed signature
	 */
	public void parseSortedSignature(String string) {
		sig = new Signature();
		// Splitting on ':' leaves each middle piece holding one symbol's sort followed, after its
		// last space, by the next symbol's name. Example: "f : nat -> nat g : nat" gives "f ", "
		// nat -> nat g ", " nat", so f gets "nat -> nat" and g gets "nat"; the final piece is
		// taken whole as a sort.
		String[] tokens = string.split(":");

		for (int i = 0; i < tokens.length - 1; i++) {
			String name = tokens[i].trim();
			tokens[i + 1] = tokens[i + 1].trim();
			int splitAt = tokens[i + 1].lastIndexOf(' ');
			if (i + 1 == tokens.length - 1) splitAt = tokens[i + 1].length();
			Sort sort = parseSort(tokens[i + 1].substring(0, splitAt));
			// Only the trailing name stays in the piece, to be read as the name on the next pass.
			tokens[i + 1] = tokens[i + 1].substring(splitAt);
			sig.addFun(new FunSymbol(name, sort));
		}
	}

	private Sort parseAtomType(String string) {
		// Anything after a first comma is ignored; the name is trimmed.
		String[] tokens = string.split(",");
		return new AtomType(tokens[0].trim());
	}

	private Sort parseSort(String string) {
		Sort sort;
		// Example: "nat, nat -> bool" yields a FunType with result bool and argument sorts nat and
		// nat; text without an arrow is a single atomic sort.
		String[] tokens = string.split("->");
		if (tokens.length == 1){
			sort = parseAtomType(tokens[0]);
		}
		else {
			String lhs = tokens[0];
			Sort rhs = parseAtomType(tokens[1]);

			tokens = lhs.split(",");
			Sort[] args = new Sort[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				args[i] = new AtomType(tokens[i].trim());
			}

			sort = new FunType(rhs, args);
		}

		return sort;
	}

	/**
	 * Attempts to parse a signature generator.
	 *
	 * The parsed finite generator is as follows:
	 *
	 * (arity_1 ... arity_n)
	 *
	 * This corresponds to the function symbols fun_1(x_1, ..., x_{arity_1}), ..., fun_n(...)
	 *
	 * The InfiniteGen can be parsed as follows:
	 * (arity_1 ... arity_n)*
	 *
	 * This corresponds to fun_i^0, fun_i^1, ..., fun_i^n with fun_i having the arity arity_i
	 *
	 * To combine them: (arity_1 ... arity_j)(arity_{j+1} ... arity_k)*
	 *
	 * An empty pair of parentheses yields the empty signature; without any arities the standard generator is used.
	 *
	 * @param string string containing the signature generator
	 * @precondition string is in the above mentioned format
	 * @postcondition {@link #sigGen} is the parsed signature generator
	 */
	public void parseSignatureGenerator(String string) {
		while (myStartsWith(string, '(')) string = string.substring(1);
		// Whitespace-separated tokens are read as arities until a token containing ')' decides the
		// generator; what follows that ')' selects it: nothing gives a FiniteGen, '*' an
		// InfiniteGen, and '(' a further group parsed recursively. Tokens after that point are not
		// read.
		StringTokenizer tokenizer = new StringTokenizer(string);

		List<Integer> pattern = new LinkedList<Integer>();
		sigGen = null;

		while (sigGen == null && tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			int splitAt = token.indexOf(')');
			if (splitAt == -1) {
				if (!token.isEmpty()) addArity(token, pattern);
			} else {
				String rest = token.substring(splitAt + 1);
				token = token.substring(0, splitAt);
				if (!token.isEmpty()) addArity(token, pattern);

				if (rest.isEmpty()) {
					if (pattern.isEmpty()) {
						sigGen = new FiniteGen(new Signature());
					} else sigGen = new FiniteGen(pattern);
				} else if (myStartsWith(rest, '*')) {
					if (pattern.isEmpty()) {
						sigGen = new FiniteGen(new Signature());
					} else sigGen = new InfiniteGen(pattern);
				} else if (myStartsWith(rest, '(')) {
					// The rest of the input is appended so the recursive call sees the whole next
					// group. Example: "(1 2)(0)*" collects 1 and 2, recurses on "(0)*", then puts
					// [1, 2] before the recursive generator's finite part, making a CombinedGen
					// when an infinite part exists.
					rest = rest + (tokenizer.hasMoreTokens() ? tokenizer.nextToken("") : "");
					parseSignatureGenerator(rest);
					// With no arities before the ')', the generator from the recursive call stands
					// unchanged.
					if (!pattern.isEmpty()) {
						List<Integer> finitePart = sigGen.getFinitePart();
						List<Integer> infinitePart = sigGen.getInfinitePart();
						pattern.addAll(finitePart);
						if (infinitePart.isEmpty()) {
							sigGen = new FiniteGen(pattern);
						} else sigGen = new CombinedGen(pattern, infinitePart);
					}
				} else throw new RuntimeException("Failed to parse signature generator!");
			}
		}

		// Reached when no token had a ')': "1 2" gives a FiniteGen of [1, 2] and an empty input
		// gives the StandardGen.
		if (sigGen == null) {
			if (pattern.isEmpty()) {
				sigGen = new StandardGen();
			} else sigGen = new FiniteGen(pattern);
		}
	}

	private void addArity(String token, List<Integer> pattern) {
		try {
			pattern.add(Integer.valueOf(token));
		} catch (NumberFormatException e) {
			throw new RuntimeException("Failed to parse signature generator!");
		}
	}

	private void parseUnsortedVars(String string) {
		Sort sort = NeutralType.getType();

		// Splitting on single separators can leave empty tokens, which the length check skips;
		// with putIfAbsent a repeated or already known name keeps its first index.
		String[] tokens = string.split(",|\\s");
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
			// Variables are numbered from 0 without gaps, since an undeclared name later takes the
			// index vars.size().
			if (tokens[i].length() > 0) vars.putIfAbsent(tokens[i], new Pair<Integer, Sort>(vars.size(), sort));
		}
	}

	private void parseVars(String string) {
		if (string.indexOf(':') == -1) {
			parseUnsortedVars(string);
			return;
		}

		// Uses the same piece layout as parseSortedSignature, but each sort is a single atomic
		// name.
		String[] tokens = string.split(":");
		for (int i = 0; i < tokens.length - 1; i++) {
			String name = tokens[i].trim();
			tokens[i + 1] = tokens[i + 1].trim();
			int splitAt = tokens[i + 1].lastIndexOf(' ');
			if (splitAt == -1) splitAt = tokens[i + 1].length();
			Sort sort = new AtomType(tokens[i + 1].substring(0, splitAt).trim());
			tokens[i + 1] = tokens[i + 1].substring(splitAt);
			// The index is the variable's position in this declaration, counted from 0, and put
			// replaces any earlier entry for the same name.
			vars.put(name, new Pair<Integer, Sort>(i, sort));
		}
	}

	public Pair<TRS, String> parseTRS(String string) throws UnsupportedTRSException {
		List<Rule> rules = new LinkedList<>();
		// Example: " f(x) -> x g(y) -> y ) rest" splits into " f(x) ", " x g(y) ", " y ) rest".
		// Each right side is parsed from the piece after its arrow, and whatever follows it
		// becomes the next left side, so rules need no separator.
		String[] tokens = string.split("->");
		for (int i = 0; i < tokens.length; i++) {
			// Shared by both sides of one rule and fresh for each rule; parseTerm throws
			// UnsupportedTRSException when adding a variable to it reports the variable already
			// present.
			Set<Variable> varSet = new HashSet<Variable>();

			String token = tokens[i];
			Pair<Term, String> l = parseTerm(token, varSet);
			if (l.getSecond().trim().length() > 0) {
				throw new RuntimeException("Could not parse left hand side term!");
			}

			token = tokens[i + 1];
			Pair<Term, String> r = parseTerm(token, varSet);
			tokens[i + 1] = r.getSecond().trim();
			Rule newRule = new Rule(l.getFirst(), r.getFirst());
			if (!newRule.getLhs().getSort().equals(newRule.getRhs().getSort())) {
				throw new RuntimeException(
					"Left and right hand side of a rule have to be of the same sort!\n" +
					"The rule " + newRule + " violates that.");
			}
			rules.add(newRule);

			// A remainder that is empty or starts with ')' ends the rules block; later pieces are
			// rejoined with the arrows the split removed, so the text of following sections is
			// returned intact.
			if (tokens[i + 1].isEmpty() || tokens[i + 1].charAt(0) == ')') {
				String rest = tokens[i + 1];
				for (int j = i + 2; j < tokens.length; j++) {
					rest = rest.concat(" ->" + tokens[j]);
				}
				tokens[tokens.length - 1] = rest;
				break;
			}
		}

		// In the example above, the returned remainder is ") rest".
		return new Pair<TRS, String>(new TRS(rules), tokens[tokens.length - 1]);
	}

	public Pair<Term, String> parseTerm(String string, Set<Variable> varSet) throws UnsupportedTRSException {
		if (string == null) throw new RuntimeException("Term not parsable!");
		List<Term> args = new LinkedList<Term>();
		Matcher matcherId = idPattern.matcher(string);

		// find() skips any leading characters idPattern does not match; the first match is the
		// symbol name and parsing resumes after it.
		if (!matcherId.find()) throw new RuntimeException("Term not parsable!");
		String name = matcherId.group();
		string = string.substring(matcherId.end()).trim();

		if (myStartsWith(string, '(')) {
			string = string.substring(1);
			Pair<Term, String> resultTerm;
			// Each argument is parsed by a recursive call on the remaining text, until that text
			// starts with ')'.
			while (!myStartsWith(string, ')')) {
				resultTerm = parseTerm(string, varSet);
				args.add(resultTerm.getFirst());
				string = resultTerm.getSecond().trim();
			}
			// The symbol is looked up by name and by the number of arguments found, so "f()" asks
			// for f with no arguments.
			FunSymbol f = sig.getSortedFunForced(name, args.size());
			string = string.substring(1);
			// A WronglyTypedTerm from the FunTerm constructor is rethrown unchecked.
			try {
				return new Pair<Term, String>(new FunTerm(f, args), string);
			} catch (WronglyTypedTerm e) {
				throw new RuntimeException(e);
			}
		}
		else {
			// A bare name is a declared variable, else a constant of sig, else a new variable with
			// the next free index and the neutral sort, recorded in vars so later occurrences
			// reuse that index.
			if (vars.containsKey(name)) {
				Variable v = new Variable(vars.get(name).getFirst());
				if (!varSet.add(v)) throw new UnsupportedTRSException();
				return new Pair<Term, String>(v, string);
			}

			FunSymbol f = sig.tryGetConstant(name);
			if(f == null) {
				int id = vars.size();
				vars.put(name, new Pair<Integer, Sort>(id, NeutralType.getType()));
				Variable v = new Variable(id);
				if (!varSet.add(v)) throw new UnsupportedTRSException();
				return new Pair<Term, String>(v, string);
			} else return new Pair<Term, String>(new FunTerm(f), string);
		}
	}


	private boolean myStartsWith(String string, char c) {
		// True only for a nonempty string starting with c, so callers need no separate empty
		// check.
		if(!string.isEmpty() && string.charAt(0) == c) return true;
		else return false;
	}

	public Signature getSignature() {
		return sig;
	}

	public SignatureGenerator getSignatureGenerator() {
		return sigGen;
	}

	/**
	 * Returns the list itself, which collects the rule sets of every parseTestFile call on this
	 * instance.
	 */
	public List<TRS> getTRSs() {
		return trss;
	}
}
