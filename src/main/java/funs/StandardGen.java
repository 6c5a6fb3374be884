package funs;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * The default generator "(0 1 2)*": a constant, a unary and a binary symbol, round after round.
 */
public class StandardGen extends PatternGen {

	public StandardGen() {
		super(new LinkedList<>(), Arrays.asList(0, 1, 2));
	}
}
