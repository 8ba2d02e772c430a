/*
 * Describes one IO item of a property. IoType parses the type child (scalar, array or custom type
 * and its dimensions). On top of that, IoItem records the item's name and its element tag as the
 * item class. For field-reference item classes it also records the referenced field name. For
 * value and filter items it records the multiplexing criterion and any scalar min/max bounds.
 * FesaMetamodelReader reads all of these through the getters and passes them to buildIoItem.
 */
package cern.fesa.dms.metamodel.xml;

import cern.fesa.dms.xml.FesaXMLToolkit;

import javax.xml.transform.TransformerException;

import oracle.xml.parser.v2.XMLText;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;

public class IoItem
   extends IoType
{
   private String _name;
   private String _clazz;
   private String _multiplexingCriterion;
   private String _fieldName;
   private String _xpath;
   private String _min;
   private String _max;
   private String _minField;
   private String _maxField;

   public IoItem(Element elem)
      throws FesaMetamodelException
   {
      super(elem);
      // Kept only for diagnostics; printXPath writes it to standard output.
      _xpath=FesaXMLToolkit.getXPath(elem);
      _name=elem.getAttribute("name");
      // The tag name, for example value-item or data-field-ref-item, is the item class given to
      // the builder.
      _clazz=elem.getNodeName();
      _multiplexingCriterion=null;
      // Searched in this order, and the first non-empty attribute wins.
      final String[] nameAttribs={"field-name-ref", "fault-field-name-ref", "name"};
      int i=0;
      _fieldName=null;
      // Tags are compared case-insensitively; any other item class keeps a null field name.
      if ((_clazz.equalsIgnoreCase("data-field-ref-item")) ||
          (_clazz.equalsIgnoreCase("data-field-bit-ref-item")) ||
          (_clazz.equalsIgnoreCase("data-field-role-item")) ||
          (_clazz.equalsIgnoreCase("state-field-ref-item")) ||
          (_clazz.equalsIgnoreCase("state-field-role-item")) ||
          (_clazz.equalsIgnoreCase("fault-field-ref-item"))) {
         // field name must be one of the three attributes used for this purpose
         while (i<nameAttribs.length && (_fieldName==null || _fieldName.length()==0)) {
            // getAttribute returns an empty string for a missing attribute, so the loop tests
            // length as well as null. For a fault-field-ref-item with only fault-field-name-ref
            // set, i=0 gives "", i=1 gives the value, and the loop stops with i=2.
            _fieldName=elem.getAttribute(nameAttribs[i++]);
         }
      }
      // if this IO Item had no name then use the field name instead
      if (_name==null || _name.length()==0) {
         // For item classes without a field reference _fieldName is null, so an item with no name
         // attribute ends up with a null name.
         _name=_fieldName;
      }

      // if set/get item is <value-item> or <filter-item> the optional multiplexing criterion could be defined. Also min/max values
      try {
         // Min and max are looked up only under a scalar child, so for array or custom types they
         // stay null.
         if ((_clazz.equalsIgnoreCase("value-item")) || (_clazz.equalsIgnoreCase("filter-item"))) {
            _multiplexingCriterion=elem.getAttribute("multiplexing-criterion");
            // Each lookup returns the text node directly; a missing element gives null and leaves
            // the field unset.
            XMLText min=(XMLText)XPathAPI.selectSingleNode(elem, "./scalar/min/text()");
            XMLText max=(XMLText)XPathAPI.selectSingleNode(elem, "./scalar/max/text()");
            XMLText minField=(XMLText)XPathAPI.selectSingleNode(elem, "./scalar/min-field-ref/text()");
            XMLText maxField=(XMLText)XPathAPI.selectSingleNode(elem, "./scalar/max-field-ref/text()");
            if (min!=null) {
               _min=min.getData();
            }
            if (max!=null) {
               _max=max.getData();
            }
            if (minField!=null) {
               _minField=minField.getData();
            }
            if (maxField!=null) {
               _maxField=maxField.getData();
            }
         }
      }
      catch (TransformerException e) {
         ;
      }
   }

   public String getName()
   {
      return _name;
   }

   public String getClazz()
   {
      return _clazz;
   }

   public String getMultiplexingCriterion()
   {
      return _multiplexingCriterion;
   }

   public String getFieldName()
   {
      return _fieldName;
   }

   public String getMin()
   {
      return _min;
   }

   public String getMax()
   {
      return _max;
   }

   public String getMinField()
   {
      return _minField;
   }

   public String getMaxField()
   {
      return _maxField;
   }

   public void printXPath()
   {
      System.out.println(_xpath);
   }
}
