package funs;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import main.Utils;

/**
 * Common part of the endless generators: symbols of the finite arities first, then one symbol per
 * arity of the pattern, round after round. Symbols are named by Utils.getFunSymbol with the number
 * of symbols before them, so names never repeat.
 */
abstract class PatternGen implements SignatureGenerator {

	private final List<Integer> finitePart;
	private final List<Integer> infinitePart;
	private Signature current;
	private int count;

	PatternGen(List<Integer> finitePart, List<Integer> infinitePart) {
		if (infinitePart.isEmpty()) {
			throw new IllegalArgumentException("The repeated pattern of a signature generator must not be empty!");
		}
		this.finitePart = new LinkedList<>(finitePart);
		this.infinitePart = new LinkedList<>(infinitePart);
		current = new Signature();
		count = 0;
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public Signature next() {
		int arity;
		if (count < finitePart.size()) {
			arity = finitePart.get(count);
		} else arity = infinitePart.get((count - finitePart.size()) % infinitePart.size());
		Signature sig = current.copy();
		sig.addFun(Utils.getFunSymbol(arity, count));
		count++;
		current = sig;
		return sig;
	}

	@Override
	public boolean isFinite() {
		return false;
	}

	@Override
	public void setFixedSig() {
		throw new UnsupportedOperationException("Signature can only be fixed if the signature (generator) is finite!");
	}

	@Override
	public List<Integer> getFinitePart() {
		return new LinkedList<>(finitePart);
	}

	@Override
	public List<Integer> getInfinitePart() {
		return new LinkedList<>(infinitePart);
	}
}
