package main;

/**
 * The global printing option, which decides how much the automata, rules and variables print.
 */
public class Printing {

	/** how much is printed: nothing, plain answers, sizes, or full listings in HTML or LaTeX */
	public enum Option {
		NOTHING, PURE, MEDIUM, HTML, LATEX
	}

	/** current option */
	private static volatile Option option = Option.PURE;

	public static void setOption(Option o) {
		option = o;
	}

	public static Option getOption() {
		return option;
	}

	/**
	 * Returns true, if intermediate automata are to be printed.
	 * <p>
	 * @return true for MEDIUM, HTML and LATEX
	 */
	public static boolean printingPossible() {
		return option == Option.MEDIUM || option == Option.HTML || option == Option.LATEX;
	}

	/**
	 * Prints the text to standard output.
	 * <p>
	 * @param s text
	 */
	public static synchronized void writeOut(String s) {
		System.out.println(s);
	}
}
