/*
 * Checked exception for timing database failures, with an optional detail message.
 */
package cern.fesa.dms.timing.dbms;

public class TimingDBMSException extends Exception {
	public TimingDBMSException() {
	}
	public TimingDBMSException(String s) {
		super(s);
	}
}
