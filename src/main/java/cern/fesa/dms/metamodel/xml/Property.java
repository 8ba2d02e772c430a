/*
 * Parses a property element into what FesaMetamodelReader passes to the builder. Scope comes from
 * the parent's tag and the alarm flag from the property's own tag. The kind comes from a required
 * simple or complex child, and the subtype is the tag itself. IO items and actions are gathered
 * from the content child. Readable and writable are set from each action's get/set type.
 * Description and multiplexing are read from direct children of the property. The order in which
 * IO items are gathered becomes their 1-based sequence in the builder.
 */
package cern.fesa.dms.metamodel.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Property
{
   /**
    * Values of _type, chosen by whether the content child is simple or complex.
    */
   public static final String SIMPLE="SIMPLE";
   public static final String COMPLEX="COMPLEX";

   private String _name;
   private String _type;
   private String _subtype;
   private boolean _isMultiplexed;

   private String _description;
   private boolean _isReadable;
   private boolean _isWritable;
   private boolean _isAlarm;

   /**
    * Raw lists of IoItem and Action; getIoItems and getActions return these same objects.
    */
   private ArrayList _ioItems;
   private ArrayList _actions;
   private String _scope;

   private void init()
   {
      _ioItems=new ArrayList();
      _actions=new ArrayList();
   }

   public Property(Element elem)
      throws FesaMetamodelException
   {
      init();
      try {
         // Both flags start false, so they end true only when a matching action exists.
         clearReadable();clearWritable();

         // A detached element has no parent, and its scope stays null.
         if (elem.getParentNode()!=null) {
            _scope=elem.getParentNode().getNodeName();
         }
         if (elem.getNodeName().equalsIgnoreCase("alarm-events-property") || elem.getNodeName().equalsIgnoreCase("alarm-details-property")) {
            _isAlarm=true;
         }
         else {
            _isAlarm=false;
         }

         _name=elem.getAttribute("name");
         // simple is tried first, so simple wins when both children exist.
         Element content=(Element)XPathAPI.selectSingleNode(elem, "./simple");
         if (content!=null) {
            _type=Property.SIMPLE;
         }
         else {
            content=(Element)XPathAPI.selectSingleNode(elem, "./complex");
            if (content==null) {
               throw new FesaMetamodelException("Empty property "+_name+": neither <complex> nor <simple>.");
            }
            _type=Property.COMPLEX;
         }
         _subtype=elem.getNodeName();

         // Items are grouped by class in this array's order, not by document order. Content with a
         // value-item followed by a cycle-item gives the cycle-item sequence 1.
         final String[] ioItemNodes={"./cycle-item",
                                   "./name-item",
                                   "./state-item",
                                   "./stamp-item",
                                   "./prefix-item",
                                   "./suffix-item",
                                   "./filter-item",
                                   "./key-item",
                                   "./value-item",
                                   "./data-field-ref-item",
                                   "./data-field-role-item",
                                   "./state-field-role-item",
                                   "./data-field-bit-ref-item",
                                   "./state-field-ref-item",
                                   "./error-status-item",
                                   "./error-message-item",
                                   "./fault-field-ref-item"
                                  };
         for (int i=0; i<ioItemNodes.length; i++) {
            NodeList nodeList=XPathAPI.selectNodeList(content, ioItemNodes[i]);
            for (int j=0; j<nodeList.getLength(); j++) {
               Element item=(Element)nodeList.item(j);
               _ioItems.add(new IoItem(item));
            }
         }

         // Default actions are collected before server-action-ref actions.
         final String actionNodes[]={"./default-action", "server-action-ref"};
         for (int i=0; i<actionNodes.length; i++) {
            NodeList nodeList=XPathAPI.selectNodeList(content, actionNodes[i]);
            for (int j=0; j<nodeList.getLength(); j++) {
               Element item=(Element)nodeList.item(j);
               Action action=new Action(item);
               // Any get/set type other than get, compared case-insensitively, marks the property
               // writable. A property with both get and set actions is therefore both readable and
               // writable.
               if (action.getGetSetType().equalsIgnoreCase("get")) {
                  setReadable();
               }
               else {
                  setWritable();
               }
               // Looked up on the action element itself, so the flag belongs to that action alone.
               Element partialSetting=(Element)XPathAPI.selectSingleNode(item, "partial-setting");
               if (partialSetting!=null) {
                  action.setPartialSettingAllowed();
               }
               _actions.add(action);
            }
         }

         Element description=(Element)XPathAPI.selectSingleNode(elem, "./description");
         if (description!=null) {
            try {
               // An empty description element has no child node; the resulting
               // NullPointerException is caught and the description stays null.
               _description=description.getFirstChild().getNodeValue();
            }
            catch (NullPointerException e) {
               ;
            }
         }

         NodeList nodeList=XPathAPI.selectNodeList(elem, "./multiplexing-criterion");
         _isMultiplexed=false;
         // The loop stops at the first criterion whose value is not NONE, compared
         // case-insensitively.
         for (int j=0; !_isMultiplexed && j<nodeList.getLength(); j++) {
            Element item=(Element)nodeList.item(j);
            String value=item.getAttribute("value");
            if (value!=null && !value.equalsIgnoreCase("NONE")) {
               _isMultiplexed=true;
            }
         }
      }
      catch (TransformerException e) {
         throw new FesaMetamodelException(e.getMessage());
      }
   }

   public String getName()
   {
      return _name;
   }

   public String getType()
   {
      return _type;
   }

   public String getSubtype()
   {
      return _subtype;
   }

   public boolean isMultiplexed()
   {
      return _isMultiplexed;
   }

   public String getDescription()
   {
      return _description;
   }

   public boolean isAlarm() {return _isAlarm;}

   public List getIoItems()
   {
      return _ioItems;
   }

   public List getActions()
   {
      return _actions;
   }

   /**
    * Called from the constructor while actions are scanned; clearReadable and clearWritable reset
    * the flags first.
    */
   public void setReadable() {_isReadable=true;}
   public void clearReadable() {_isReadable=false;}
   public boolean isReadable() {return _isReadable;}

   public void setWritable() {_isWritable=true;}
   public void clearWritable() {_isWritable=false;}
   public boolean isWritable() {return _isWritable;}

   public String getScope() {return _scope;}

}
