package automata;

import decision.TermVarMap;

import formulas.And;
import formulas.BinaryRelation;
import formulas.Exists;
import formulas.Formula;
import formulas.RelationType;

import funs.Signature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import main.Pair;
import main.Printing;
import main.Utils;

import sorts.Sort;

import trss.TRS;

public class BaseAutomata {

	/** maps input TRS/signature pairs to GTTs */
	private static Map<Pair<TRS, Signature>, Entry<GTT>> gtts = new HashMap<Pair<TRS, Signature>, Entry<GTT>>();

	/** maps input TRS/signature/relation type triples to automata for the relation */
	private static Map<Pair<Pair<TRS, Signature>, RelationType>, Entry<RRnAutomaton>> baseAutomata = new HashMap<Pair<Pair<TRS, Signature>, RelationType>, Entry<RRnAutomaton>>();

	/** maps input TRS/signature pairs to automata recognizing normal forms */
	private static Map<Pair<TRS, Signature>, Entry<RRnAutomaton>> NFAutomata = new HashMap<Pair<TRS, Signature>, Entry<RRnAutomaton>>();

	/**
	 * Gets needed automaton for a TRS, signature, and relation type.
	 * <p>
	 * @param trs TRS
	 * @param signature signature
	 * @param relType relation type
	 * @return corresponding automaton for specified relation type
	 * @throws InterruptedException if conversion has been interrupted
	 */
	public static RRnAutomaton getAutomaton(TRS trs, Signature signature, RelationType relType) throws InterruptedException {
		// triple consisting of input TRS, signature, and relation type
		Pair<Pair<TRS, Signature>, RelationType> triple = new Pair<Pair<TRS, Signature>, RelationType>(new Pair<TRS, Signature>(trs, signature), relType);
		// Placeholder entry, used only if no entry exists yet for this key. Once it is in the map,
		// other threads asking for the same key wait on it rather than computing a second time.
		Entry<RRnAutomaton> entry = new Entry<RRnAutomaton>();	
		boolean foundEntry = false;

		// The check and the insert share one lock on the map, so exactly one thread per key goes
		// on to compute.
		synchronized (baseAutomata) {	// determine whether automaton has already been computed
			if (baseAutomata.containsKey(triple)) {
				foundEntry = true;
				entry = baseAutomata.get(triple);
			} else {
				baseAutomata.put(triple, entry);
			}
		}

		if (foundEntry) {
			// wait until automaton has been computed
			synchronized (entry) {
				// setObject calls notifyAll under this same monitor; the loop also covers spurious
				// wakeups.
				while (!entry.isReady()) {
					entry.wait();
				}
			}
			// A null object on a ready entry means the computing thread was interrupted. The entry
			// stays in the map, so every later call for this key also throws until deleteAutomata
			// removes it.
			RRnAutomaton a = entry.getObject();
			// if object is null, conversion has been interrupted
			if (a == null)
				throw new InterruptedException();
			else
				return a.clone();
		}

		// get automaton
		RRnAutomaton a = null;
		try {
			a = computeAutomaton(trs, signature, relType);
			// store and notify waiting threads
			synchronized (entry) {	
				entry.setObject(a);
			}
		} catch (InterruptedException e) {
			// Marking the entry ready with null wakes waiting threads so they throw instead of
			// blocking forever.
			entry.setObject(null);
			throw new InterruptedException();
		}

		// Callers get a copy, so they can mutate it (as ToNF does with cylindrify and intersect)
		// without altering the cached automaton.
		return a.clone();
	}

	/**
	 * Gets ground tree transducer for pair of TRS and signature.
	 * <p>
	 * @param trs TRS
	 * @param signature signature
	 * @return GTT for TRS and signature
	 * @throws InterruptedException if conversion has been interrupted
	 */
	private static GTT getGTT(TRS trs, Signature signature) throws InterruptedException {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, signature);
		Entry<GTT> entry = new Entry<GTT>();
		boolean foundEntry = false;

		synchronized (gtts) {
			if (gtts.containsKey(key)) {
				foundEntry = true;
				entry = gtts.get(key);
			} else {
				gtts.put(key, entry);
			}
		}

		if (foundEntry) {
			// wait until GTT has been computed
			synchronized (entry) {
				while (!entry.isReady()) {
					entry.wait();
				}
			}
			GTT gtt = entry.getObject();
			// if object is null, conversion has been interrupted
			if (gtt == null)
				throw new InterruptedException();
			else
				return gtt.clone();
		}
		
		// get GTT
		GTT gtt = null;
		try {
			gtt = new GTTCreator().createGTT(trs, signature);
			// store and notify waiting threads
			synchronized (entry) {
				entry.setObject(gtt);
			}
		} catch (InterruptedException e) {
			entry.setObject(null);
			throw new InterruptedException();
		}
		
		return gtt.clone();
	}

	/**
	 * Computes automaton for a TRS, signature, and relation type.
	 * <p>
	 * @param trs TRS
	 * @param signature signature
	 * @param relType relation type
	 * @return automaton for specified relation type
	 * @throws InterruptedException if conversion has been interrupted
	 */
	private static RRnAutomaton computeAutomaton(TRS trs, Signature signature, RelationType relType) throws InterruptedException {
		RRnAutomaton a = null;	
		Set<Sort> sorts = signature.getBasicSorts();

		switch (relType) {
		case RRel:
			// getGTT returns a copy, so each GTTtoRRn works on its own GTT.
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonR(signature);
			break;
		case RStar:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonRStar(signature);
			break;
		case RPlus:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonRPlus(signature);
			break;
		case ToNF:
			// The recursive lookup uses a different key (RStar), so this thread never waits on its
			// own unfinished entry.
			a = getAutomaton(trs, signature, RelationType.RStar);
			// The normal-form automaton is cylindrified at index 0 to match the two-track RStar
			// automaton before the intersection.
			RRnAutomaton aNF = getNFComon(trs, signature);
			aNF.cylindrify(0, signature);
			a.intersect(aNF, signature.onlyConstants());
			break;
		case RPar:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonRPar(signature);
			break;
		case REps:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonREps(signature);
			break;
		case RBEps:
			// RBEps is derived from the cached REps automaton rather than built from the GTT
			// alone.
			RRnAutomaton aREps = getAutomaton(trs, signature, RelationType.REps);
			a = new GTTtoRRn(getGTT(trs, signature), sorts).rEpsToRBEps(aREps, signature);
			break;
		case REpsPlus:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonREpsPlus(signature);
			break;
		case RBEpsPlus:
			a = new GTTtoRRn(getGTT(trs, signature), sorts).getAutomatonRBEpsPlus(signature);
			break;
		case Eq:
			// Two-track automaton built from the final rules of the basic sorts.
			a = new RRnAutomaton(AutomataUtils.getFinalRules(signature, sorts), 2);
			break;
		case Conv:
			// The reversed rules joined with the original ones give a TRS whose RStar is
			// conversion. Its GTT is cached under this combined TRS.
			TRS revTRS = trs.getRevTRS();
			revTRS.union(trs);
			a = new GTTtoRRn(getGTT(revTRS, signature), sorts).getAutomatonRStar(signature);
			break;
		case Join:
			// Join: there exists t2 with t0 ->* t2 and t1 ->* t2.
			int leftID = TermVarMap.addMapping("t0");
			int rightID = TermVarMap.addMapping("t1");
			int freshID = TermVarMap.addMapping("t2");
			Formula f = new Exists(new And(new BinaryRelation(RelationType.RStar, leftID, freshID), new BinaryRelation(RelationType.RStar, rightID, freshID)), freshID);
			a = f.getAutomaton(Utils.getTRSList(trs), signature);
			break;
		case Meet:
			// Meet: there exists t2 with t2 ->* t0 and t2 ->* t1.
			leftID = TermVarMap.addMapping("t0");
			rightID = TermVarMap.addMapping("t1");
			freshID = TermVarMap.addMapping("t2");
			f = new Exists(new And(new BinaryRelation(RelationType.RStar, freshID, leftID), new BinaryRelation(RelationType.RStar, freshID, rightID)), freshID);
			a = f.getAutomaton(Utils.getTRSList(trs), signature);
			break;
		default:
			throw new RuntimeException("Failed to get base automata!");
		}

		if (Printing.printingPossible()) {
			Printing.writeOut("automaton for " + relType + ":\n" + a);
		}

		return a;
	}

	/**
	 * Deletes the stored GTTs and base automata, for consuming less memory.
	 */
	public static void deleteAutomata() {
		synchronized (gtts) {
			// A new map replaces the old one; a thread that already holds an entry keeps working
			// on that entry.
			gtts = new HashMap<Pair<TRS, Signature>, Entry<GTT>>();
		}
		synchronized (baseAutomata) {
			baseAutomata = new HashMap<Pair<Pair<TRS, Signature>, RelationType>, Entry<RRnAutomaton>>();
		}
	}
	
	/**
	 * Deletes automata/GTT for given TRS and signature.
	 * @param trs TRS
	 * @param signature signature
	 */
	public static void deleteAutomata(TRS trs, Signature signature) {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, signature);
		synchronized (gtts) {
			gtts.remove(key);
		}
		synchronized (NFAutomata) {
			NFAutomata.remove(key);
		}
		synchronized (baseAutomata) {
			// Drops every relation type stored for this TRS/signature pair. Iterator.remove avoids
			// a ConcurrentModificationException.
			Iterator<Pair<Pair<TRS, Signature>, RelationType>> it = baseAutomata.keySet().iterator(); 
			while (it.hasNext()) {
				Pair<Pair<TRS, Signature>, RelationType> pair = it.next();
				if (pair.getFirst().equals(key)) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Gets an automaton for the normal forms of a TRS.
	 * If this has already been computed for the given TRS/signature, the automaton is simply returned.
	 * Otherwise, it is computed, stored, and subsequently returned.
	 * <p>
	 * @param trs TRS
	 * @param signature signature
	 * @return automaton for the normal forms
	 * @throws InterruptedException if thread gets interrupted during computation
	 */
	public static RRnAutomaton getNFComon(TRS trs, Signature signature) throws InterruptedException {
		Pair<TRS, Signature> key = new Pair<TRS, Signature>(trs, signature);
		Entry<RRnAutomaton> entry = new Entry<RRnAutomaton>();	
		boolean foundEntry = false;

		synchronized (NFAutomata) {	// determine whether automaton has already been computed
			if (NFAutomata.containsKey(key)) {
				foundEntry = true;
				entry = NFAutomata.get(key);
			} else {
				NFAutomata.put(key, entry);
			}
		}

		if (foundEntry) {
			// wait until automaton has been computed
			synchronized (entry) {
				while (!entry.isReady()) {
					entry.wait();
				}
			}
			RRnAutomaton a = entry.getObject();
			// if object is null, conversion has been interrupted
			if (a == null) {
				throw new InterruptedException();
			} else {
				return a.clone();
			}
		}

		// get automaton
		RRnAutomaton aNF = null;
		try {
			// Same placeholder protocol as getAutomaton, keyed only by TRS and signature.
			aNF = AutomataUtils.getNFComon(trs, signature);
			// store and notify waiting threads
			synchronized (entry) { 
				entry.setObject(aNF);
			}
		} catch (InterruptedException e) {
			entry.setObject(null);
			throw new InterruptedException();
		}

		if (Printing.printingPossible()) {
			Printing.writeOut("automaton for NF:\n" + aNF);
		}

		return aNF.clone();
	}

	/**
	 * Class representing an automaton or GTT in the map.
	 * The boolean information is used for thread synchronization.
	 * If ready is equal to true, obj is a null pointer, when thread has been interrupted;
	 * otherwise it contains the computed object.
	 */
	private static class Entry<A> {

		/** automaton or GTT */
		private A object;
		/** true, if the computation has finished */
		private Boolean ready;

		/**
		 * ready starts false. setObject sets it to true once and it never goes back.
		 */
		public Entry() {
			object = null;
			ready = false;
		}

		/**
		 * Returns true, if the automaton/GTT computation has finished
		 * (also when it has been interrupted).
		 * <p>
		 * @return true, if the automaton/GTT computation has finished;
		 * 		false otherwise
		 */
		public synchronized boolean isReady() {
			return ready;
		}

		/**
		 * Sets the object attribute to automaton/GTT, which has been computed,
		 * and notifies all waiting threads about this fact.
		 * <p>
		 * @param object automaton/GTT
		 */
		public synchronized void setObject(A object) {
			// A second setObject on the same entry is an error, so each entry is completed at most
			// once.
			if (!ready) {
				this.object = object;
				ready = true;
				notifyAll();
			} else {
				throw new RuntimeException("Automaton or GTT was already computed!");
			}
		}

		/**
		 * Gets automaton/GTT.
		 * <p>
		 * @return automaton/GTT
		 */
		public synchronized A getObject() {
			// Reading before completion is an error; callers wait on isReady first.
			if (ready) {
				return object;
			} else {
				throw new RuntimeException("Automaton or GTT not available!");
			}
		}


	}
	
}
