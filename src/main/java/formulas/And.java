package formulas;

import automata.RRnAutomaton;

import funs.Signature;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import main.Config;

import trss.TRS;

/**
 * Conjunction of any number of formulas.
 */
public class And extends Formula {

	private final List<Formula> args;

	public And(List<Formula> args) {
		this.args = new ArrayList<Formula>(args);
	}

	public And(Formula a, Formula b) {
		args = new ArrayList<Formula>();
		args.add(a);
		args.add(b);
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		List<Integer> vars = new ArrayList<Integer>(getFreeVars());
		RRnAutomaton[] as = getOperandAutomata(args, vars, trss, sig, false);
		RRnAutomaton a = new RRnAutomaton(vars.size(), true);
		for (RRnAutomaton b : as) {
			// a missing entry means an operand was false, so the conjunction is false
			if (b == null) return new RRnAutomaton(vars.size(), false);
			a.intersect(b, sig.onlyConstants());
		}
		return a;
	}

	@Override
	public Set<Integer> getFreeVars() {
		return getFreeVars(args);
	}

	@Override
	public Formula normalize() {
		return new And(normalize(args));
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		for (Formula arg : args) {
			arg.collectIndices(indices);
		}
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new And(rename(args, map));
	}

	/*** helpers shared with Or ***/

	static Set<Integer> getFreeVars(List<Formula> args) {
		Set<Integer> vars = new TreeSet<Integer>();
		for (Formula arg : args) {
			vars.addAll(arg.getFreeVars());
		}
		return vars;
	}

	static List<Formula> normalize(List<Formula> args) {
		List<Formula> newArgs = new LinkedList<Formula>();
		for (Formula arg : args) {
			newArgs.add(arg.normalize());
		}
		return newArgs;
	}

	static List<Formula> rename(List<Formula> args, Map<Integer, Integer> map) {
		List<Formula> newArgs = new LinkedList<Formula>();
		for (Formula arg : args) {
			newArgs.add(arg.rename(map));
		}
		return newArgs;
	}

	/**
	 * Computes the automaton of an operand, cylindrified to the given variables: a track is
	 * inserted for every variable the operand does not have, in ascending position order.
	 */
	private static RRnAutomaton getCylindrified(Formula arg, List<Integer> vars, List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton a = arg.getAutomaton(trss, sig);
		Set<Integer> own = arg.getFreeVars();
		for (int i = 0; i < vars.size(); i++) {
			if (!own.contains(vars.get(i))) {
				a.cylindrify(i, sig);
			}
		}
		return a;
	}

	/**
	 * Computes the cylindrified automata of all operands, on threads of their own while
	 * Config.isMultithreadedDecision() holds. Sequentially, the computation stops at the first
	 * operand whose automaton is the decisive constant (false for a conjunction, true for a
	 * disjunction); the remaining entries are then null.
	 * <p>
	 * @param args operands
	 * @param vars free variables of the whole formula, ascending
	 * @param trss TRSs
	 * @param sig signature
	 * @param decisive the constant that decides the whole formula
	 * @return automata in operand order
	 * @throws InterruptedException if the computation has been interrupted
	 */
	static RRnAutomaton[] getOperandAutomata(List<Formula> args, List<Integer> vars, List<TRS> trss, Signature sig, boolean decisive) throws InterruptedException {
		int n = args.size();
		RRnAutomaton[] as = new RRnAutomaton[n];
		if (!Config.isMultithreadedDecision() || n < 2) {
			for (int i = 0; i < n; i++) {
				as[i] = getCylindrified(args.get(i), vars, trss, sig);
				if (decisive ? as[i].isTrueAutomaton() : as[i].isFalseAutomaton()) {
					as[i] = null;
					return as;
				}
			}
			return as;
		}

		Throwable[] errors = new Throwable[n];
		Thread[] threads = new Thread[n];
		// counts the finished threads; also the monitor they notify
		int[] finished = new int[1];
		for (int i = 0; i < n; i++) {
			final int j = i;
			threads[i] = new Thread(() -> {
				try {
					as[j] = getCylindrified(args.get(j), vars, trss, sig);
				} catch (Throwable t) {
					errors[j] = t;
				} finally {
					synchronized (finished) {
						finished[0]++;
						finished.notifyAll();
					}
				}
			});
			threads[i].setDaemon(true);
			threads[i].start();
		}

		Throwable error = null;
		try {
			synchronized (finished) {
				while (finished[0] < n && (error = firstError(errors)) == null) {
					finished.wait();
				}
				error = firstError(errors);
			}
		} catch (InterruptedException e) {
			stopAll(threads);
			throw new InterruptedException();
		}
		if (error != null) {
			stopAll(threads);
			if (error instanceof InterruptedException) throw new InterruptedException();
			if (error instanceof RuntimeException) throw (RuntimeException) error;
			if (error instanceof Error) throw (Error) error;
			throw new RuntimeException(error);
		}
		for (int i = 0; i < n; i++) {
			if (decisive ? as[i].isTrueAutomaton() : as[i].isFalseAutomaton()) as[i] = null;
		}
		return as;
	}

	private static Throwable firstError(Throwable[] errors) {
		for (Throwable t : errors) {
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Interrupts the threads and waits until they have ended, so that none of them touches the
	 * automata cache after the decision has cleaned it up.
	 */
	private static void stopAll(Thread[] threads) {
		for (Thread t : threads) {
			t.interrupt();
		}
		boolean interrupted = false;
		for (Thread t : threads) {
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}
}
