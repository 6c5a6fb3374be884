package decision;

import automata.BaseAutomata;

import formulas.Formula;

import funs.Signature;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.Callable;

import main.Pair;

import synthesis.Synthesis;

import trss.TRS;

/**
 * Task deciding whether a closed formula holds for a list of left-linear right-ground TRSs. A task
 * of a synthesis reports its success there and can be stopped once a task with a smaller search id
 * has succeeded.
 */
public class Decision implements Callable<Boolean> {

	private final Formula formula;
	private final List<TRS> trss;
	private final Signature sig;
	/** synthesis that submitted this task, or null */
	private final Synthesis synthesis;
	/** position of this task in the enumeration of the synthesis */
	private final BigInteger searchID;

	/** thread running call(), null while not running */
	private Thread runner;
	/** true, if the task has been stopped by informOfResult */
	private boolean stopped;

	public Decision(Formula formula, List<TRS> trss, Signature sig) {
		this(formula, trss, sig, null, null);
	}

	public Decision(Formula formula, List<TRS> trss, Signature sig, Synthesis synthesis, BigInteger searchID) {
		this.formula = formula;
		this.trss = trss;
		this.sig = sig;
		this.synthesis = synthesis;
		this.searchID = searchID;
		this.runner = null;
		this.stopped = false;
	}

	/**
	 * Decides the formula.
	 * <p>
	 * @return true, if the formula holds; false otherwise, or if the task was stopped before it
	 * 		started
	 * @throws UnsupportedTRSException if a TRS is not left-linear and right-ground
	 * @throws InterruptedException if the decision has been interrupted
	 */
	@Override
	public Boolean call() throws UnsupportedTRSException, InterruptedException {
		synchronized (this) {
			if (stopped) {
				if (synthesis != null) synthesis.removeCallable(this);
				return false;
			}
			runner = Thread.currentThread();
		}
		boolean supported = false;
		try {
			for (TRS trs : trss) {
				if (!trs.isLeftLinear())
					throw new UnsupportedTRSException("The TRS is not left-linear:\n" + trs);
				if (!trs.isRightGround())
					throw new UnsupportedTRSException("The TRS is not right-ground:\n" + trs);
			}
			supported = true;
			boolean result = formula.getAutomaton(trss, sig).isTrueAutomaton();
			if (result && synthesis != null) {
				synthesis.setResult(new Pair<List<TRS>, Signature>(trss, sig), searchID, Thread.currentThread().getId());
			}
			return result;
		} finally {
			synchronized (this) {
				runner = null;
			}
			for (TRS trs : trss) {
				BaseAutomata.deleteAutomata(trs, sig);
				if (supported) {
					// conversion caches its GTT under the TRS joined with its reversed rules
					TRS convTRS = trs.getRevTRS();
					convTRS.union(trs);
					BaseAutomata.deleteAutomata(convTRS, sig);
				}
			}
			if (synthesis != null) synthesis.removeCallable(this);
		}
	}

	/**
	 * Tells the task that the task with the given search id has succeeded. A task with a larger
	 * search id can no longer win: it is stopped (its thread interrupted, if it is running).
	 * <p>
	 * @param resultID search id of the current result
	 * @return true, if this task has been stopped; false otherwise
	 */
	public boolean informOfResult(BigInteger resultID) {
		if (searchID.compareTo(resultID) <= 0) return false;
		synchronized (this) {
			stopped = true;
			if (runner != null) runner.interrupt();
		}
		return true;
	}
}
