package funs;

import sorts.BottomType;

/**
 * The padding symbol of n-track automata (singleton): a constant of sort BottomType that belongs
 * to no signature.
 */
public final class Bottom extends FunSymbol {

	private static final Bottom BOTTOM = new Bottom();

	private Bottom() {
		super("_|_", BottomType.getType());
	}

	public static Bottom getBottom() {
		return BOTTOM;
	}

	@Override
	public boolean isBottom() {
		return true;
	}
}
