package funs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import main.Utils;

/**
 * Yields the symbols of a fixed list one more at each step, ending with all of them. An empty
 * list yields the empty signature once. After setFixedSig the whole signature is yielded once.
 */
public class FiniteGen implements SignatureGenerator {

	private final List<FunSymbol> funs;
	private Signature current;
	private int index;
	private boolean fixedSig;

	/**
	 * The symbols of the given signature, in its order.
	 */
	public FiniteGen(Signature sig) {
		funs = new ArrayList<>(sig.getFuns());
		current = new Signature();
		index = 0;
		fixedSig = false;
	}

	/**
	 * Generated symbols of the given arities, named by Utils.getFunSymbol.
	 */
	public FiniteGen(List<Integer> arities) {
		funs = new ArrayList<>();
		for (int arity : arities) {
			funs.add(Utils.getFunSymbol(arity, funs.size()));
		}
		current = new Signature();
		index = 0;
		fixedSig = false;
	}

	@Override
	public boolean hasNext() {
		// the empty signature is yielded once
		if (funs.isEmpty()) return index == 0;
		return index < funs.size();
	}

	@Override
	public Signature next() {
		if (!hasNext()) throw new NoSuchElementException("The signature generator is exhausted!");
		Signature sig = current.copy();
		if (fixedSig) {
			for (FunSymbol f : funs) sig.addFun(f);
			index = Math.max(funs.size(), 1);
		} else {
			if (!funs.isEmpty()) sig.addFun(funs.get(index));
			index++;
		}
		current = sig;
		return sig;
	}

	@Override
	public boolean isFinite() {
		return true;
	}

	@Override
	public void setFixedSig() {
		fixedSig = true;
		current = new Signature();
		index = 0;
	}

	@Override
	public List<Integer> getFinitePart() {
		List<Integer> arities = new LinkedList<>();
		for (FunSymbol f : funs) arities.add(f.getArity());
		return arities;
	}

	@Override
	public List<Integer> getInfinitePart() {
		return new LinkedList<>();
	}
}
