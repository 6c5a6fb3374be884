package formulas;

/**
 * The binary relations on terms that formulas can speak about. The constants ending in Inv are the
 * inverses of their forward types; SmallConv is a single step in either direction.
 */
public enum RelationType {
	/** one rewrite step */
	RRel,
	/** reflexive transitive closure */
	RStar,
	/** transitive closure */
	RPlus,
	/** rewriting to a normal form */
	ToNF,
	/** parallel step */
	RPar,
	/** root step */
	REps,
	/** step below the root */
	RBEps,
	/** one or more root steps */
	REpsPlus,
	/** one or more steps below the root */
	RBEpsPlus,
	/** equality */
	Eq,
	/** conversion */
	Conv,
	/** common reduct */
	Join,
	/** common ancestor */
	Meet,
	/** one step in either direction */
	SmallConv,
	RRelInv,
	RStarInv,
	RPlusInv,
	ToNFInv,
	RParInv,
	REpsInv,
	RBEpsInv;

	/**
	 * Gets the forward type of an inverse type.
	 * <p>
	 * @return forward type, or null if this is no inverse type
	 */
	public RelationType getForward() {
		switch (this) {
		case RRelInv:
			return RRel;
		case RStarInv:
			return RStar;
		case RPlusInv:
			return RPlus;
		case ToNFInv:
			return ToNF;
		case RParInv:
			return RPar;
		case REpsInv:
			return REps;
		case RBEpsInv:
			return RBEps;
		default:
			return null;
		}
	}
}
