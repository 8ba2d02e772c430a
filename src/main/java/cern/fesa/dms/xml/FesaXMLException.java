/*
 * Checked exception for XML access failures, rethrown by the timing wrappers as
 * FesaTimingException.
 */
package cern.fesa.dms.xml;

public class FesaXMLException extends Exception {
	
	public FesaXMLException() {
		super();
	}
	
	public FesaXMLException(
			String msg) {
		
		super(msg);
	}
	
	public FesaXMLException(
			Throwable cause) {
		
		super(cause);
	}
}
