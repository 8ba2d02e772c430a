/*
 * Callback that FesaInstantiation.accept invokes with the instantiation itself.
 */
package cern.fesa.dms.instantiation.xml;

public interface FesaInstantiationVisitor {
    public void visitFesaInstantiation(FesaInstantiation instantiation);
}
