/*
 * Checked exception thrown by the timing XML wrappers, wrapping the underlying FesaXMLException or
 * XPath TransformerException as its cause.
 */
package cern.fesa.dms.timing.xml;

public class FesaTimingException extends Exception {
	
	public FesaTimingException() {
		super();
	}
	
	public FesaTimingException(
			String msg) {
		
		super(msg);
	}
	
	public FesaTimingException(
			Throwable cause) {
		super(cause);
	}
}
