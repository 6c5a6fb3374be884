package main;

/**
 * Global settings of the decision procedure.
 */
public class Config {

	/** true, if And and Or compute the automata of their operands on parallel threads */
	private static volatile boolean multithreadedDecision = true;

	/**
	 * Turns the parallel computation of operands off (Synthesis already runs many decisions in a
	 * pool).
	 */
	public static void deactivateMultithreadedDecision() {
		multithreadedDecision = false;
	}

	public static boolean isMultithreadedDecision() {
		return multithreadedDecision;
	}
}
