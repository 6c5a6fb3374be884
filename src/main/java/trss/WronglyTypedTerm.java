/*
 * Checked exception that only carries the message passed to its constructor.
 */
package trss;

public class WronglyTypedTerm extends Exception {

    private static final long serialVersionUID = 1L;

    public WronglyTypedTerm(String message) {
        super(message);
    }
}
