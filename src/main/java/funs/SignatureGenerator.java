package funs;

import java.util.List;

/**
 * Yields signatures for synthesis, one symbol more at each step: every next() returns a new
 * Signature extending the previous one by the symbol its getLastFun() gives.
 */
public interface SignatureGenerator {

	boolean hasNext();

	Signature next();

	/**
	 * True if the generator ends.
	 */
	boolean isFinite();

	/**
	 * From now on the whole (finite) signature is yielded once, not enlarged step by step.
	 */
	void setFixedSig();

	/**
	 * Arities of the symbols yielded once, before the infinite part.
	 */
	List<Integer> getFinitePart();

	/**
	 * Arities repeated round after round; empty for a finite generator.
	 */
	List<Integer> getInfinitePart();
}
