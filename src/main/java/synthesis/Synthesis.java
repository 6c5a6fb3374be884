package synthesis;

import decision.CombinatoryUtils;
import decision.Decision;

import formulas.Formula;

import funs.FunSymbol;
import funs.Signature;
import funs.SignatureGenerator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import main.Config;
import main.Pair;
import main.Printing;
import main.Utils;

import trss.FunTerm;
import trss.Rule;
import trss.TRS;
import trss.Term;
import trss.Variable;
import trss.WronglyTypedTerm;

/**
 * Main synthesis of an esTRS to obtain the desired formula.
 * 
 * @see Decision
 */
public class Synthesis {

	/**
	 * Desired (hyper)property to satisfy.
	 */
	private final Formula formula;

	/**
	 * Lazy signature generator, more parameters are added to the generator as
	 * needed.
	 */
	private final SignatureGenerator sigGen;

	/**
	 * Minimum number of rules of each TRS.
	 */
	private final int minRules;

	/**
	 * Maximum number of rules of each TRS.
	 */
	private final int maxRules;

	/**
	 * Number of variables that can be used to build the linear terms.
	 */
	private final int nVars;

	/**
	 * Maximum size of the terms of the TRSs.
	 */
	private final int termSize;

	/**
	 * Maximum depth corresponding to the termSize parameter.
	 */
	private final int depth;

	/**
	 * True if the used signature should always be the maximum one and not
	 * progressively enlarged until it denotes a solution.
	 */
	private final boolean fixedSig;

	/**
	 * True if we want to continue the decision procedure until the result with
	 * the least search ID is obtained.
	 */
	private final boolean opt;
	
	/**
	 * Sentinel for "no result yet". resultID stays at -1 until the first call to setResult, and
	 * shutdown uses it the same way for its local id.
	 */
	private final BigInteger minusOne;
	private BigInteger resultID;

	/**
	 * Search ID to be attributed to the next created decision task.
	 */
	private BigInteger searchID;

	/**
	 * Synthesized TRSs, if found.
	 * 
	 * @note Can be modified by {@link Decision} workers (when calling
	 *       {@link #setResult(Pair, BigInteger, long)}).
	 */
	private volatile Pair<List<TRS>, Signature> result;

	/**
	 * Thread pool running the decision tasks.
	 */
	private final ThreadPoolExecutor executor;

	/**
	 * Collection of the different tasks running in parallel.
	 */
	private final HashSet<Decision> callables;

	/**
	 * Left-hand sides available for the rules at the current step.
	 */
	private List<Term> linearTerms;

	/**
	 * Right-hand sides (ground terms) available for the rules at the current step.
	 */
	private List<Term> groundTerms;

	/**
	 * ID of the thread the synthesis was created in.
	 */
	private final long threadID;

	/**
	 * Set by a worker of another thread to stop the remaining decision tasks.
	 */
	private boolean finished;

	/**
	 * Validates its parameters only after storing them and fixing the signature. Invalid input
	 * ends the process with exit code 1 instead of throwing.
	 */
	public Synthesis(Formula formula, SignatureGenerator sigGen, int minRules, int maxRules, int nVars, int termSize,
			int depth, boolean fixedSig, boolean opt) {
		// The formula is normalized once here. Every Decision task and getFormula receive this
		// normalized form.
		this.formula = formula.normalize();
		this.sigGen = sigGen;
		this.minRules = minRules;
		this.maxRules = maxRules;
		this.nVars = nVars;
		this.termSize = termSize;
		this.fixedSig = fixedSig;
		this.opt = opt;

		minusOne = new BigInteger("-1");
		searchID = BigInteger.ZERO;
		resultID = minusOne;

		result = null;
		
		// Three workers and a fair queue of 1200 tasks. Once the queue is full, submit runs the
		// Decision on the synthesizing thread itself, which throttles the enumeration.
		executor = newFixedThreadPoolWithQueueSize(3, 1200);
		callables = new HashSet<>();
		threadID = Thread.currentThread().getId();
		finished = false;

		if (fixedSig) {
			if (sigGen.isFinite()) {
				sigGen.setFixedSig();
			} else {
				System.err.println("Signature can only be fixed if the signature (generator) is finite!");
				System.exit(1);
			}
		}

		// -1 selects the largest depth a term of size termSize can reach, which is a chain of
		// unary symbols. For example, termSize 3 gives depth 2.
		if (depth == -1) {
			this.depth = termSize - 1;
		} else {
			this.depth= depth;
		}

		if (minRules < 0 || maxRules < 0 || nVars < 0 || termSize < 0) {
			System.err.println("All numeral parameters should be natural numbers!");
			System.exit(1);
		}
		
		Config.deactivateMultithreadedDecision();
	}

	/**
	 * Fixed-size thread pool with a bounded fair queue; when the queue is full,
	 * the submitting thread runs the task itself.
	 */
    private ThreadPoolExecutor newFixedThreadPoolWithQueueSize(int nThreads, int queueSize) {
        return new ThreadPoolExecutor(nThreads, nThreads,
                                      1, TimeUnit.SECONDS,
                                      new ArrayBlockingQueue<Runnable>(queueSize, true), 
                                      new ThreadPoolExecutor.CallerRunsPolicy());
    }

	/**
	 * Computes the linear terms that can be used to compose the rules of the
	 * concrete esTRSs for the decision procedure.
	 * 
	 * @param sig  the signature used at this synthesis step
	 * @param vars the variables that can be used to compose terms in the set of the
	 *             linear terms
	 * @return a list of {@link Term}s that can be used in the synthesis to compose
	 *         the rules
	 */
	private List<Term> getLinearTerms(Signature sig, List<Variable> vars) {

		/**
		 * terms.get(i) = all terms of size i+1
		 */
		List<List<Term>> terms = new LinkedList<>();

		/**
		 * function symbols of arity > 0
		 */
		List<FunSymbol> greaterFuns = new LinkedList<>();

		List<Term> newTerms = getConstTerms(sig, greaterFuns);

		// Without any symbol of arity > 0, only constants are returned. Variables are not added
		// and the hasCorrectVars filter is not applied.
		if (greaterFuns.isEmpty()) {
			return newTerms;
		}

		newTerms.addAll(vars);

		terms.add(newTerms);

		// Invariant: terms.get(i) holds exactly the terms of size i+1. Size 1 is seeded with the
		// constants and the variables.
		int currentSize = 2; // first non-seeded term size

		while (currentSize <= termSize) {
			newTerms = new LinkedList<>();
			for (FunSymbol f : sig.getFuns()) {
				if (f.getArity() >= currentSize) {
					continue; // the arguments alone would already need at least currentSize - 1 symbols
				}

				// Each size is looked up as terms.get(size - 1), so it must lie between 1 and
				// currentSize - 1. For currentSize 3 and a binary f, the only split of 2 is [1,
				// 1].
				List<List<Integer>> sizeCombis = CombinatoryUtils.generateCombisSum(f.getArity(), currentSize - 1);

				for (List<Integer> sizes : sizeCombis) {
					newTerms.addAll(getNewTerms(f, sizes, terms, currentSize));
				}
			}

			terms.add(newTerms);
			currentSize++;
		}

		newTerms = new LinkedList<>();

		// hasCorrectVars is only checked here, at the end. Intermediate terms of every variable
		// pattern must stay available as arguments of larger terms.
		for (List<Term> termGroup : terms) {
			for (Term term : termGroup) {
				if (term.hasCorrectVars()) {
					newTerms.add(term);
				}
			}
		}

		return newTerms;
	}

	/**
	 * Returns the constant terms of the signature and adds to the greaterFuns
	 * list all function symbols with arity > 0 in the signature.
	 * 
	 * @param sig         The current signature
	 * @param greaterFuns List of function symbols of arity > 0, to be filled
	 * @return the list of constant terms built with the signature sig
	 */
	private List<Term> getConstTerms(Signature sig, List<FunSymbol> greaterFuns) {
		List<Term> terms = new LinkedList<>();
		for (FunSymbol f : sig.getFuns()) {
			if (f.getArity() == 0) {
				terms.add(new FunTerm(f));
			} else {
				greaterFuns.add(f);
			}
		}
		return terms;
	}
	
	/**
	 * Builds all linear terms with head symbol f whose arguments have the given
	 * sizes and which respect the depth bound.
	 * 
	 * @param f           head function symbol
	 * @param sizes       size of each argument
	 * @param terms       terms already built, grouped by size
	 * @param currentSize size of the terms to build
	 * @return the new terms
	 */
	private List<Term> getNewTerms(FunSymbol f, List<Integer> sizes, List<List<Term>> terms, int currentSize) {
		List<Term> newTerms = new LinkedList<>();

		// candidate terms for each argument position
		List<List<Term>> termGroups = new LinkedList<>();
		for (int size : sizes) {
			termGroups.add(terms.get(size - 1));
		}

		List<ArrayList<Term>> argLists = CombinatoryUtils.generateCombinations(termGroups);

		for (List<Term> args : argLists) {
			try {
				Term t = new FunTerm(f, args);
				// keep only linear terms within the depth bound
				if(t.isLinear() && (currentSize <= depth || t.getDepth()<=depth)) {
					newTerms.add(t);
				}
			} catch (WronglyTypedTerm e) {
				// Wrapped so the checked exception does not leak out of the enumeration.
				throw new RuntimeException(e);
			}
		}

		return newTerms;
	}

	/**
	 * Searches for a solution of the decision procedure by enumerating the sizes
	 * of the TRSs and calling {@link #generateAndTest(List, Signature)} on each
	 * size combination.
	 * 
	 * @param numTRSs number of TRSs to synthesize
	 * @param min  the minimum size of each TRS
	 * @param max  the maximum size of each TRS
	 * @param sig  signature of the TRS for the decision problem
	 */
	private void searchTRSWithFuns(int numTRSs, int min, int max, Signature sig) { // min and max bound the number of rules per TRS
		// Enumerates nondecreasing size vectors, like an odometer whose digits to the right are
		// reset to the incremented value. With 2 TRSs, min 1 and max 2, the order is [1,1], [1,2],
		// [2,2]. Each multiset of sizes is therefore tried once.
		int incrPos = numTRSs-1; // indicates the position of the index that should be incremented (last at start)
		List<Integer> trsSizes = new LinkedList<>();
		trsSizes.addAll(Collections.nCopies(numTRSs, null));
		Collections.fill(trsSizes,min);

		generateAndTest(trsSizes, sig);

		// result is set by workers through setResult, so the search can stop between two size
		// vectors.
		while (this.result==null && incrPos>=0) {
			int current = trsSizes.get(incrPos);
			if (current >= max) { incrPos--; }
			else {
				current++;
				for (int i=incrPos; i<numTRSs; i++) {
					trsSizes.set(i,current);
				}
				incrPos=numTRSs-1;
				generateAndTest(trsSizes, sig);
			}
		}
	}

	/**
	 * Enumerates the TRS decompositions with the given sizes and submits a
	 * decision task for each of them.
	 * 
	 * @param trsSizes list of integers, containing the size of each TRS
	 * @param sig chosen signature
	 */
	private void generateAndTest(List<Integer> trsSizes, Signature sig) {

		/**
		 * maximum possible rule index
		 */
		int nTerms = linearTerms.size();
		int nGround = groundTerms.size();
		// A rule index i encodes the pair (linear term i / nGround, ground term i % nGround). With
		// nGround = 3, index 7 is linear term 2 with ground term 1.
		int maxIndex = nTerms * nGround - 1;
		
		FunSymbol newFun = sig.getLastFun();

		/**
		 * current position given to getNextSorted for each TRS
		 */
		List<Integer> positions = new LinkedList<>();
		/**
		 * number of the current combination of each TRS
		 */
		List<Integer> trsIndices = new LinkedList<>();
		/**
		 * rule indices of each TRS, every index pointing on a pair of terms
		 */
		List<List<Integer>> listIndices = new LinkedList<>();

		for (Integer size : trsSizes) {
			positions.add(size - 1);
			trsIndices.add(0);

			listIndices.add(Utils.countTo(size - 1, 0));
		}

		// Only the constants are needed, so the list of non-constant symbols is discarded.
		List<Term> consts = getConstTerms(sig, new LinkedList<>());
		List<TRS> trss = getTRSs(listIndices, consts, nGround); // Initially gets the first decomposition
		int incrIndex = trsSizes.size() - 1; // index of the TRS to increment

		if (trsSizes.size() != 1) {
			System.out.print("\n #rules ");
			for (int i = 0; i < trsSizes.size(); i++) {
				System.out.print("| #TRS " + i + " ");
			}
			System.out.print("\n---------------");
			for (int i = 0; i < trsSizes.size(); i++) {
				System.out.print("-----------");
			}
			System.out.println();
		} else {
			System.out.println("\n #rules | #TRS | rule indices");
			System.out.println("-------------------------------------------");
		}

		List<Integer> indices = listIndices.get(incrIndex);

		if (trss.size() == 1) {
			System.out.println(" " + trsSizes.get(0) + " | #" + trsIndices.get(0)
					+ " | " + indices);
		} else {
			printSizesAndIndices(trsSizes, trsIndices);
		}

		TRS unionTRS = Utils.getUnionTRS(trss);

		// only test TRSs that use the newest function symbol
		if (fixedSig || unionTRS.getRules().isEmpty() || unionTRS.containsFun(newFun)) {
			
			// trss is modified in place while the loop below advances. Each Decision therefore
			// gets its own list, since it may run later on another thread.
			List<TRS> copiedTRSs = new LinkedList<>();
			copiedTRSs.addAll(trss);
			
			Decision decision = new Decision(formula, copiedTRSs, sig, this, searchID);
			
			// Search IDs follow submission order and are never reset, not even across signatures.
			// A smaller ID means an earlier point in the enumeration.
			searchID = searchID.add(BigInteger.ONE);
			// callables is shared with removeCallable, called by workers, and with
			// informCallables.
			synchronized(callables) {
				callables.add(decision);
			}
			executor.submit(decision);
		}

		do {
			indices = listIndices.get(incrIndex);
			int pos = positions.get(incrIndex);

			// Sizes arrive nondecreasing from searchTRSWithFuns. Once the TRS to advance has no
			// rules, no TRS before it has any either, so the enumeration is over.
			if (indices.isEmpty()) {
				break;
			}

			Pair<List<Integer>, Integer> next = CombinatoryUtils.getNextSorted(indices, maxIndex, pos, false);

			// No further combination for this TRS. The carry moves to the previous TRS.
			if (next == null) {
				incrIndex--;
			} else {
				indices = next.getFirst();
				pos = next.getSecond();

				listIndices.set(incrIndex, indices);
				positions.set(incrIndex, pos);
				trsIndices.set(incrIndex, trsIndices.get(incrIndex) + 1);
				trss.set(incrIndex, getTRS(indices, nGround));

				if (incrIndex == 0 && consts.size()>1) { // only checked on the first TRS
					if (!trss.get(0).isCanonical(consts)) {
						// In a do-while, continue jumps to the loop condition. The first TRS is
						// advanced again, and later TRSs are only reset once a canonical one is
						// found.
						continue;
					}
				}

				// reinitialize all next TRSs to the first combination
				for (int i = incrIndex + 1; i < trss.size(); i++) {
					// Every TRS after the advanced one restarts from its first combination, in the
					// same way as the initial setup.
					int size = trsSizes.get(i);
					positions.set(i, size - 1);
					trsIndices.set(i, 0);
					listIndices.set(i, Utils.countTo(size - 1, 0));
					trss.set(i, getTRS(listIndices.get(i), nGround));
				}

				// Reinitialize at first increment pointer
				incrIndex = trsSizes.size() - 1;

				if (trss.size() == 1) {
					System.out.println(" " + trsSizes.get(0) + " | #" + trsIndices.get(0)
							+ " | " + indices);
				} else {
					printSizesAndIndices(trsSizes, trsIndices);
				}

				// only test TRSs that use the newest function symbol
				if (!fixedSig && !Utils.getUnionTRS(trss).containsFun(newFun))
					continue;

				List<TRS> copiedTRSs = new LinkedList<>();
				copiedTRSs.addAll(trss);

				Decision decision = new Decision(formula, copiedTRSs, sig, this, searchID);
				
				searchID = searchID.add(BigInteger.ONE);
				synchronized(callables) {
					callables.add(decision);
				}
				executor.submit(decision);
			}
		} while (this.result == null && incrIndex >= 0);
	}

	private void printSizesAndIndices(List<Integer> trsSizes, List<Integer> trsIndices) {
		System.out.print("  ");
		for (Integer size : trsSizes) {
			System.out.print(" " + size);
		}
		for (Integer i : trsIndices) {
			System.out.print("  |  #" + i + " ");
		}
		System.out.println();
	}

	private List<TRS> getTRSs(List<List<Integer>> listIndices, List<Term> consts, int nGround) {
		List<TRS> trss = new LinkedList<>();
		for (List<Integer> indices : listIndices) {
			trss.add(getTRS(indices, nGround));
		}
		return trss;
	}
	
	/**
	 * Builds the TRS whose rules are encoded by the given indices: each index
	 * selects a linear term (left) and a ground term (right).
	 */
	private TRS getTRS(List<Integer> indices, int nGround) {
		List<Rule> rules = new LinkedList<>();
		for (Integer i : indices) {
			// Decodes the index with the same scheme used to compute maxIndex.
			Term l = linearTerms.get(i / nGround);
			Term r = groundTerms.get(i % nGround);
			rules.add(new Rule(l, r));
		}
		return new TRS(rules);
	}

	/**
	 * Main method of the class, returns the desired synthesized esTRSs.
	 * 
	 * @return the synthesized esTRS (and its signature)
	 */
	public Pair<List<TRS>, Signature> synthesize() {

		Printing.setOption(Printing.Option.NOTHING);

		List<Variable> vars = new LinkedList<>();
		for (int i = 0; i < nVars; i++) {
			vars.add(new Variable(i));
		}

		while (sigGen.hasNext()) {
			Signature sig = sigGen.next();

			System.out.println("\nTry signature:\n" + sig);
			System.out.println("with " + nVars + " variable" + ((nVars == 1) ? "" : "s"));

			Set<Integer> indices = new HashSet<>();
			this.formula.collectIndices(indices);
			int numTRSs = checkIndicesGetN(indices);

			this.linearTerms = getLinearTerms(sig, vars);

			// Without variables every linear term is ground, so both lists are the same object.
			if (nVars != 0) {
				this.groundTerms = new LinkedList<>();
				for (Term term : this.linearTerms) {
					if (term.isGround()) {
						this.groundTerms.add(term);
					}
				}
			} else {
				this.groundTerms = this.linearTerms;
			}

			// For example, 4 linear terms and 2 ground terms give 8 candidate rules.
			int nRules = this.linearTerms.size() * this.groundTerms.size();

			System.out.println("=> " + nRules + " possible rule" + ((nRules != 1) ? "s" : ""));

			int min = Math.max(0, this.minRules);
			// If minRules exceeds the number of possible rules, this signature is skipped
			// entirely.
			int max = Math.min(nRules, this.maxRules);

			if (max >= min) {
				searchTRSWithFuns(numTRSs, min, max, sig);

				if (this.result != null) {
					// With opt, later signatures are not explored: their search IDs are larger, so
					// they cannot win. shutdown waits for the earlier tasks still running.
					if (this.opt) {
						informCallables();
						break;
					} else { 
						this.executor.shutdownNow();
						System.out.println("\nTRS #" + this.resultID+ " (overall)");
						return this.result;
					}
				}
			}
		}

		shutdown();

		if (this.result != null) {
			System.out.println("\nTRS #" + this.resultID+ " (overall)");
			return this.result;
		} else {
			throw new NoSuchElementException("No TRS was found with these parameters!");
		}
	}

	/**
	 * Checks that the indices are correctly given, computes their number.
	 * 
	 * @param indices  indices of the TRSs used in the formula
	 * @return number of TRSs to synthesize if valid
	 * @throw RuntimeException if the indices are incorrect.
	 */
	private int checkIndicesGetN(Set<Integer> indices) {
		// A formula without indices concerns a single TRS.
		if (indices.isEmpty()) {
			return 1;
		}
		// Indices must be exactly 0..n-1. For example, {0, 2} is rejected because 1 is missing.
		for (int i = 0; i < indices.size(); i++) {
			if (!indices.contains(i)) {
				throw new RuntimeException("Indices should start with 0 and no indexed should be skipped!");
			}
		}
		return indices.size();
	}

	/**
	 * Informs the decision tasks of the current result ID and removes those that
	 * report they are done.
	 */
	private void informCallables() {
		synchronized(callables) { 
			Iterator<Decision> it = callables.iterator();
			while (it.hasNext()) {
				try {
					Decision callable = it.next();
					// A task that reports completion is dropped from the set.
					if (callable.informOfResult(this.resultID)) {
						it.remove();
					}
				} catch (NullPointerException e) {
					System.err.println(e);
				}
			}
		}
	}

	/**
	 * Waits for the submitted decision tasks to terminate, informing them of
	 * newer results on the way.
	 */
	private void shutdown() {
		// Last result ID passed on to the tasks. They are informed again only when a smaller ID
		// appears.
		BigInteger id = minusOne; // no result seen yet
		
		// Stops accepting tasks. Already queued tasks still run.
		this.executor.shutdown();

		while (true) {
			// Without opt, the first result ends the wait, and the remaining tasks are stopped.
			if (this.result != null && !this.opt) {
				this.executor.shutdownNow();
				break;
			}
			
			// Set only when a worker thread reported a result. A task run on this thread by the
			// caller-runs policy never sets it.
			if (this.finished) {
				this.executor.shutdownNow(); // interrupts the running tasks
			}
			try {
				if (executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
					break;
				} else {
					// Informs the tasks only when a result exists and its ID is smaller than the
					// last one passed on.
					if (!this.resultID.equals(minusOne) && (id.equals(minusOne) || this.resultID.compareTo(id) < 0)) {
						id = this.resultID;
						informCallables();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public Formula getFormula() {
		return formula;
	}

	/**
	 * Sets an obtained result if none is set yet, or, with opt, if its ID is
	 * smaller than the current one.
	 * 
	 * @param result    synthesized TRSs and their signature
	 * @param id        search ID of the decision task setting the result
	 * @param threadID  id of the calling thread
	 */
	public synchronized void setResult(Pair<List<TRS>, Signature> result, BigInteger id, long threadID) {
		// Without opt the first result wins. With opt a result with a smaller search ID replaces
		// the current one.
		if (this.result == null || (this.opt && id.compareTo(resultID) < 0)) {
			this.resultID = id;
			this.result = result;
		}
		// Compares against the thread that created the synthesis. Results produced on that thread
		// leave finished unchanged.
		if (threadID != this.threadID) {
			this.finished = true;
		}
	}

	/**
	 * Removes a callable from the set of running tasks.
	 * @param callable
	 */
	public void removeCallable(Decision callable) {
		synchronized (callables) {
			callables.remove(callable);
		}
	}
}
