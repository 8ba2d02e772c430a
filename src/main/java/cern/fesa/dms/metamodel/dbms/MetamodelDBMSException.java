/*
 * Checked exception for database insert failures, carrying an optional message.
 */
package cern.fesa.dms.metamodel.dbms;

public class MetamodelDBMSException extends Exception {
	public MetamodelDBMSException() {}
	public MetamodelDBMSException(String msg)
	{
		super(msg);
	}
}
