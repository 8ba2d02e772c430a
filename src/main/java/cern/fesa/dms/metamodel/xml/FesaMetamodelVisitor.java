/*
 * Declares a single callback that receives a whole FesaMetamodel.
 */
package cern.fesa.dms.metamodel.xml;

public interface FesaMetamodelVisitor
{
   void visitFesaMetamodel(FesaMetamodel metamodel);
}
