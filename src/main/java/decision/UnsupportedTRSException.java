package decision;

/**
 * The TRS lies outside the supported class (left-linear and right-ground), e.g. a variable occurs
 * twice in a rule.
 */
public class UnsupportedTRSException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedTRSException() {
		super("The TRS is not supported (it must be left-linear and right-ground)!");
	}

	public UnsupportedTRSException(String message) {
		super(message);
	}
}
