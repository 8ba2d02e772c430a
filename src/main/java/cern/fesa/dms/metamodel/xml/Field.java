package cern.fesa.dms.metamodel.xml;

/**
 * Read-only view of a data field. The dimension getters come in pairs: a constant name or a
 * literal value, never both.
 */
public interface Field
{
   public String getScope();

   public String getType();

   public String getName();

   public String getMultiplexingCriterion();

   public String getPersistency();

   public String getFesaIoType();

   public String getPrimitiveDataType();

   public String getCustomDataType();

   public String getLogicalEventGroupName();

   /**
    * Return the name of the custom-constant referenced for the first dimension
    * or null for literal dimension (<dim>n</dim>)
    */
   public String getConstDim1();

   /**
    * Return the name of the custom-constant referenced for the second dimension
    * or null for literal dimension (<dim>n</dim>)
    */
   public String getConstDim2();

   /**
    * Return the dimension when it is given literally (<dim>n</dim>)
    * Return 0 when the dimension refers to a custom constant
    */
   public int getLiteralDim1();

   /**
    * Return the dimension when it is given literally (<dim>n</dim>)
    * Return 0 when the dimension refers to a custom constant
    */
   public int getLiteralDim2();

   public String getDefaultValue();

   public String getDescription();
}
