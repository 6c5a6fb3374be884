package formulas;

import automata.AutomataUtils;
import automata.RRnAutomaton;

import funs.Signature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import trss.TRS;

/**
 * Negation of a formula.
 */
public class Not extends Formula {

	private final Formula arg;

	public Not(Formula arg) {
		this.arg = arg;
	}

	@Override
	public RRnAutomaton getAutomaton(List<TRS> trss, Signature sig) throws InterruptedException {
		RRnAutomaton a = arg.getAutomaton(trss, sig);
		a.complement(sig);
		if (!a.isTrueAutomaton() && !a.isFalseAutomaton()) {
			// the complement also accepts ill-formed tuples that the operand had no accepting run
			// on (cylindrified tracks are unconstrained); keep only well-formed tuples
			RRnAutomaton all = AutomataUtils.getAcceptNothingAutomaton(a.getN(), sig);
			all.complementStates();
			a.intersect(all, sig.onlyConstants());
		}
		return a;
	}

	@Override
	public Set<Integer> getFreeVars() {
		return new TreeSet<Integer>(arg.getFreeVars());
	}

	@Override
	public Formula normalize() {
		return new Not(arg.normalize());
	}

	@Override
	public void collectIndices(Set<Integer> indices) {
		arg.collectIndices(indices);
	}

	@Override
	public Formula rename(Map<Integer, Integer> map) {
		return new Not(arg.rename(map));
	}
}
