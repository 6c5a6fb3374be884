package main;

import decision.Decision;
import decision.UnsupportedTRSException;

import formulas.Formula;

import funs.Signature;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parser.FormulaParser;
import parser.Parser;

import trss.TRS;

/**
 * Starts the program: decides a formula on the TRS of a problem file, or synthesizes a TRS from a
 * synthesis file.
 */
public class Main {

	private static final String USAGE = "usage: java -jar trsdecide.jar [-o nothing|pure|medium|html|latex] [-t SECONDS] FORMULA FILE\n"
			+ "       java -jar trsdecide.jar -synth FILE";

	/** default timeout in seconds */
	private static final int DEFAULT_TIMEOUT = 60;

	public static void main(String[] args) {
		int code;
		try {
			code = run(args);
		} catch (IllegalArgumentException e) {
			System.err.println("error: " + e.getMessage());
			System.err.println(USAGE);
			code = 1;
		}
		System.out.flush();
		// A worker interrupted by the timeout may still be busy; the answer has been given.
		System.exit(code);
	}

	/**
	 * Runs the program on the arguments.
	 * <p>
	 * @param args command line arguments
	 * @return exit code
	 */
	private static int run(String[] args) {
		if (args.length == 2 && args[0].equals("-synth")) {
			return synthesize(args[1]);
		}
		int timeout = DEFAULT_TIMEOUT;
		Printing.Option option = Printing.Option.PURE;
		int i = 0;
		while (i < args.length - 2) {
			if (args[i].equals("-o")) {
				try {
					option = Printing.Option.valueOf(args[i + 1].toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("unknown output format " + args[i + 1]);
				}
			} else if (args[i].equals("-t")) {
				try {
					timeout = Integer.parseInt(args[i + 1]);
				} catch (NumberFormatException e) {
					timeout = -1;
				}
				if (timeout <= 0) {
					throw new IllegalArgumentException("the timeout must be a positive number of seconds, not " + args[i + 1]);
				}
			} else {
				throw new IllegalArgumentException("unknown option " + args[i]);
			}
			i += 2;
		}
		if (args.length - i != 2) {
			throw new IllegalArgumentException("expected a formula and a problem file");
		}
		Printing.setOption(option);

		Formula formula;
		try {
			formula = new FormulaParser().parseFormula(args[i]);
		} catch (RuntimeException e) {
			System.err.println("error: cannot parse formula \"" + args[i] + "\": " + e.getMessage());
			return 1;
		}
		Parser parser = new Parser();
		try {
			parser.parseTestFile(args[i + 1]);
		} catch (IOException e) {
			System.err.println("error: cannot read file " + args[i + 1] + ": " + e.getMessage());
			return 1;
		} catch (UnsupportedTRSException e) {
			System.out.println("MAYBE");
			System.err.println("unsupported TRS: " + reason(e));
			return 0;
		} catch (RuntimeException e) {
			System.err.println("error: cannot parse file " + args[i + 1] + ": " + e.getMessage());
			return 1;
		}
		testFile(new Decision(formula, parser.getTRSs(), parser.getSignature()), timeout);
		return 0;
	}

	/**
	 * Synthesizes a TRS as the synthesis file says and prints it with its signature.
	 * <p>
	 * @param path synthesis file
	 * @return exit code
	 */
	private static int synthesize(String path) {
		Pair<List<TRS>, Signature> result;
		try {
			result = new Parser().parseSynthFile(path).synthesize();
		} catch (IOException e) {
			System.err.println("error: cannot read file " + path + ": " + e.getMessage());
			return 1;
		} catch (NoSuchElementException e) {
			System.out.println(e.getMessage());
			return 1;
		} catch (RuntimeException e) {
			System.err.println("error: cannot parse file " + path + ": " + e.getMessage());
			return 1;
		}
		System.out.println("Signature:\n" + result.getSecond());
		System.out.println(Utils.printTRSs(result.getFirst()));
		return 0;
	}

	/**
	 * Runs the decision on a worker thread and prints YES, NO, or MAYBE (when the time ran out or
	 * the TRS is not supported).
	 * <p>
	 * @param decision decision to run
	 * @param timeout timeout in seconds
	 */
	public static void testFile(Decision decision, int timeout) {
		FutureTask<Boolean> task = new FutureTask<Boolean>(decision);
		Thread worker = new Thread(task);
		worker.setDaemon(true);
		worker.start();
		String answer;
		try {
			answer = task.get(timeout, TimeUnit.SECONDS) ? "YES" : "NO";
		} catch (TimeoutException e) {
			// interrupts the worker; the automata code checks the flag
			task.cancel(true);
			answer = "MAYBE";
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof UnsupportedTRSException) {
				System.err.println("unsupported TRS: " + reason((UnsupportedTRSException) cause));
			} else {
				System.err.println("error: " + cause);
			}
			answer = "MAYBE";
		} catch (InterruptedException e) {
			task.cancel(true);
			Thread.currentThread().interrupt();
			answer = "MAYBE";
		}
		System.out.println(answer);
	}

	private static String reason(UnsupportedTRSException e) {
		return e.getMessage() != null ? e.getMessage() : "a variable occurs twice in a rule";
	}

	/**
	 * Reads the number of rules of a synthesis file: "N" gives (N, N), "MIN MAX" or "MIN-MAX"
	 * gives (MIN, MAX).
	 * <p>
	 * @param s text of the RULES section
	 * @return minimal and maximal number of rules
	 */
	public static Pair<Integer, Integer> getNRules(String s) {
		Matcher m = Pattern.compile("(\\d+)(?:\\s*[-\\s]\\s*(\\d+))?").matcher(s.trim());
		if (!m.matches()) {
			throw new RuntimeException("Invalid number of rules \"" + s.trim() + "\": expected N, MIN MAX or MIN-MAX!");
		}
		int min = Integer.parseInt(m.group(1));
		int max = m.group(2) == null ? min : Integer.parseInt(m.group(2));
		return new Pair<Integer, Integer>(min, max);
	}
}
