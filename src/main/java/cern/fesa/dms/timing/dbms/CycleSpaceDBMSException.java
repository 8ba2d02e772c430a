/*
 * Plain checked exception carrying an optional detail message.
 */
package cern.fesa.dms.timing.dbms;

public class CycleSpaceDBMSException extends Exception {
	public CycleSpaceDBMSException() {
	}
	public CycleSpaceDBMSException(String s) {
		super(s);
	}
}
