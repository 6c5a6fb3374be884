package funs;

import java.util.LinkedList;
import java.util.List;

/**
 * "(a1 ... an)*": one symbol per arity of the pattern, round after round, without end.
 */
public class InfiniteGen extends PatternGen {

	public InfiniteGen(List<Integer> arities) {
		super(new LinkedList<>(), arities);
	}
}
