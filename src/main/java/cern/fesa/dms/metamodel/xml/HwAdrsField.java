/*
 * Implements Field for a hw-adrs data field. Only the scope and the name attribute vary between
 * instances. Every other value is fixed: a non-multiplexed, volatile, one-dimensional char array
 * of literal size 60. It has no custom type, logical event group, constant dimension, default
 * value or description.
 */
package cern.fesa.dms.metamodel.xml;

import org.w3c.dom.Element;

/**
 * The class representing an Field of hw-adrs kind.
 */
public class HwAdrsField
      implements Field
{
   /**
    * Constant getter values returned for every instance; FesaMetamodelReader passes them to
    * buildField like any other field.
    */
   private static final String FIELD_TYPE = "hw-adrs";
   private static final String MULTIPLEXING_CRITERION = "NONE";
   private static final String PERSISTENCY = "VOLATILE";
   private static final String FESA_IO_TYPE = "array";
   private static final String PRIMITIVE_DATA_TYPE = "char";
   private static final int LITERAL_DIM_1 = 60;

   private String _scope;
   private String _name;

   /**
    * The scope is supplied by the caller, not read from the element. A missing name attribute
    * gives the empty string, as DOM getAttribute does.
    */
   public HwAdrsField(String scope,
                      Element elem)
      throws FesaMetamodelException
   {
      _scope = scope;
      _name = elem.getAttribute("name");
   }

   public String getScope()
   {
      return _scope;
   }

   public String getType()
   {
      return FIELD_TYPE;
   }

   public String getName()
   {
      return _name;
   }

   public String getMultiplexingCriterion()
   {
      return MULTIPLEXING_CRITERION;
   }

   public String getPersistency()
   {
      return PERSISTENCY;
   }

   public String getFesaIoType()
   {
      return FESA_IO_TYPE;
   }

   public String getPrimitiveDataType()
   {
      return PRIMITIVE_DATA_TYPE;
   }

   public String getCustomDataType()
   {
      return null;
   }

   public String getLogicalEventGroupName()
   {
      return null;
   }

   /**
    * Both constant dimensions are null, so by the Field contract both dimensions count as literal.
    */
   public String getConstDim1()
   {
      return null;
   }

   public String getConstDim2()
   {
      return null;
   }

   public int getLiteralDim1()
   {
      return LITERAL_DIM_1;
   }

   /**
    * A literal second dimension of 0, together with a first dimension of 60, describes a
    * one-dimensional array.
    */
   public int getLiteralDim2()
   {
      return 0;
   }

   public String getDefaultValue()
   {
      return null;
   }

   public String getDescription()
   {
      return null;
   }
}
