/*
 * Integer codes, 0 to 3, selecting which FESA classes an operation covers.
 */
package cern.fesa.dms;

public class FesaDMSTypes
{

    public final static int ALL_CLASSES = 0;
    public final static int CREATED_BY_CURRENT_USER = 1;
    public final static int DESIGN_MODIFIABLE_BY_CURRENT_USER = 2;
    public final static int RUNTIME_MODIFIABLE_BY_CURRENT_USER = 3;

}
