/*
 * Checked exception for failures while reading an instantiation document; it may carry a message,
 * a cause, or neither.
 */
package cern.fesa.dms.instantiation.xml;

/**
 * Something went wrong during the instantiation...
 */
public class FesaInstantiationException extends Exception {
	public FesaInstantiationException() {
		super();
	}
	public FesaInstantiationException(String s) {
		super(s);
	}
	public FesaInstantiationException(Throwable cause) {
		super(cause);
	}
}
