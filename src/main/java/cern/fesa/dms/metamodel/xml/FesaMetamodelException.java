/*
 * Checked exception for metamodel reading errors, with message-only and cause-wrapping
 * constructors.
 */
package cern.fesa.dms.metamodel.xml;

public class FesaMetamodelException extends Exception {
    public FesaMetamodelException () {
        super();
    }

    public FesaMetamodelException (String s) {
        super(s);
    }

    public FesaMetamodelException (Throwable cause) {
        super(cause);
    }
}
