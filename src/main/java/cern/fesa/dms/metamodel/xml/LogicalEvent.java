/*
 * Reads a logical event's name and its type. The type is the tag of the first child that is timer,
 * mtg, custom-event-source-ref or user, and is null when there is none. The custom event source
 * name is set only when the type is custom-event-source-ref.
 */
package cern.fesa.dms.metamodel.xml;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;

public class LogicalEvent
{
   private String _name;
   private String _type;
   private String _customEventSourceName;

   public LogicalEvent(Element elem)
      throws FesaMetamodelException
   {
      try {
         _name=elem.getAttribute("name");

         _type=null;
         _customEventSourceName=null;
         // local-name() matches the tag whatever its namespace prefix.
         Element node=(Element)XPathAPI.selectSingleNode(elem, "./*[local-name()='timer' or local-name()='mtg' or local-name()='custom-event-source-ref' or local-name()='user']");
         if (node!=null) {
            _type=node.getNodeName();
            if (_type.equalsIgnoreCase("custom-event-source-ref")) {
               _customEventSourceName=node.getAttribute("custom-event-source-name-ref");
            }
         }
      }
      catch (TransformerException e) {
         throw new FesaMetamodelException(e.getMessage());
      }
   }

   public String getName() { return _name; }

   public String getType() { return _type; }

   public String getCustomEventSourceName() { return _customEventSourceName; }
}
