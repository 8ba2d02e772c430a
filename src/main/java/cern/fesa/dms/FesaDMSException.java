/*
 * Checked exception for this package; the classes here turn SQL, XML and timing errors into it by
 * copying the original message.
 */
package cern.fesa.dms;

public class FesaDMSException extends Exception {

    public FesaDMSException() {
        super();
    }

    public FesaDMSException(String s) {
        super(s);
    }

    public FesaDMSException(String s, Throwable t) {
        super(s, t);
    }

    public FesaDMSException(Throwable cause) {
        super(cause);
    }
}
