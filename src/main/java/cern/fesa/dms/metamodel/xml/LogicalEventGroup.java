/*
 * Reads a logical event group's name and type. The type is the tag of an mtg child, or null when
 * the group has none.
 */
package cern.fesa.dms.metamodel.xml;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;

public class LogicalEventGroup
{
   private String _name;
   private String _type;

   public LogicalEventGroup(Element elem)
      throws FesaMetamodelException
   {
      try {
         _name=elem.getAttribute("name");

         _type=null;
         Element node=(Element)XPathAPI.selectSingleNode(elem, "./*[local-name()='mtg']");
         if (node!=null) {
            _type=node.getNodeName();
         }
      }
      catch (TransformerException e) {
         throw new FesaMetamodelException(e.getMessage());
      }
   }

   public String getName() { return _name; }

   public String getType() { return _type; }
}
