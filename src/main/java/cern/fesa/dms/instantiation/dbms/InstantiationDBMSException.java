/*
 * Checked exception that reports failed instantiation database writes by message.
 */
package cern.fesa.dms.instantiation.dbms;

public class InstantiationDBMSException extends Exception {
	public InstantiationDBMSException() {
	}

	public InstantiationDBMSException(String s) {
		super(s);
	}
}
