package funs;

import java.util.List;

/**
 * "(a1 ... aj)(b1 ... bk)*": the symbols of the finite arities first, then the pattern round
 * after round.
 */
public class CombinedGen extends PatternGen {

	public CombinedGen(List<Integer> finitePart, List<Integer> infinitePart) {
		super(finitePart, infinitePart);
	}
}
