/*
 * Answers queries about one equipment model held as a DOM document. Each getter runs its XPath
 * expression against the document on every call and builds fresh objects and lists, so nothing is
 * cached and results reflect the document at call time. The list getters turn each matched element
 * into a model object such as CustomType, DataField or Property, while the scalar getters read
 * attributes of the information element. XPath and toolkit errors are rethrown as
 * FesaMetamodelException with the original as cause.
 */
package cern.fesa.dms.metamodel.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FesaMetamodel {
  public final static int NOT_FOUND = -1;
  
  Document _doc;

  /**
   * Stores the document reference as given, so later changes to the document show up in later
   * queries.
   */
  public FesaMetamodel(Document doc) {
    _doc = doc;
  }
  
  public String getClassName() throws FesaMetamodelException {
    try {
      return FesaXMLToolkit.getValueAsString(_doc, "//equipment-model/information/@name");
    } catch (FesaXMLException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public int getClassVersion() throws FesaMetamodelException {
    try {
      return FesaXMLToolkit.getValueAsInteger(_doc, "//equipment-model/information/@version");
    } catch (FesaXMLException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public String getClassType() throws FesaMetamodelException {
    try {
      // Matching by local name ignores any namespace prefix, though getNodeName returns the name
      // as written, prefix included; the first matching element wins.
      return XPathAPI.selectSingleNode(_doc, "//equipment-model/*[local-name()='standard-class' or local-name()='plc-class']").getNodeName();
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public String getClassDescription() throws FesaMetamodelException {
    try {
      return FesaXMLToolkit.getValueAsString(_doc, "//equipment-model/information/@description");
    } catch (FesaXMLException e) {
      throw new FesaMetamodelException(e);
    }
  }


  public List getOwnership() throws FesaMetamodelException {
    try {
      List ownership = new ArrayList();
      // Each child element of ownership becomes one Ownership, in document order; the star step
      // selects only elements, so the cast holds.
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/ownership/*");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        ownership.add(new Ownership(item));
      }

      return ownership;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }

  }

  public List getCustomTypes() throws FesaMetamodelException {
    try {
      List types = new ArrayList();
      // Every child of each custom-types section goes to CustomType, whose constructor throws for
      // an unrecognised element name, so one unknown entry makes the whole call fail.
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/*/custom-types/*");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        types.add(new CustomType(item));
      }
      return types;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getFields() throws FesaMetamodelException {
    try {
      List fields = new ArrayList();
      // Only the first data section is used, and the field lookups below are relative to it.
      Node dataNode = XPathAPI.selectSingleNode(_doc, "//equipment-model/*/data");

      // Fields sit two levels under data, inside a scope element such as device-data, and that
      // scope element's name is passed as the field scope.
      NodeList fieldNodeList = XPathAPI.selectNodeList(dataNode, "*/*[local-name()='field' or local-name()='fault-field' or local-name()='interrupt-field' or local-name()='state-field' or local-name()='alarm-field' or local-name()='rt-missing-alarm-field' or local-name()='rt-event-lost-alarm-field' or local-name()='diagnostic-mode-alarm-field']");
      for (int i = 0; i < fieldNodeList.getLength(); i++) {
        Element item = (Element) fieldNodeList.item(i);
        fields.add(new DataField(item.getParentNode().getNodeName(), item));
      }

      // Hardware address entries are added after all data fields and always get the scope
      // device-data.
      NodeList hwAdrsNodeList = XPathAPI.selectNodeList(dataNode, "device-data/hw-adrs/*");
      for (int i = 0; i < hwAdrsNodeList.getLength(); i++) {
        Element item = (Element) hwAdrsNodeList.item(i);
        fields.add(new HwAdrsField("device-data", item));
      }
      return fields;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getProperties() throws FesaMetamodelException {
    try {
      List props = new ArrayList();
      // Properties sit two levels under interface, inside a grouping element; only the listed
      // local names are picked up.
      NodeList nodeList = XPathAPI.selectNodeList(_doc,
          "//equipment-model/*/interface/*/*[local-name()='property' or local-name()='alarm-events-property' or local-name()='alarm-details-property' or " +
          "local-name()='std-setting-property' or local-name()='std-acquisition-property' or local-name()='std-reset-property' or " +
          "local-name()='std-status-property'or local-name()='std-copypl-property'or local-name()='gm-property'" +
          "or local-name()='diag-setting-property']");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        props.add(new Property(item));
      }
      return props;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getCustomEventSources() throws FesaMetamodelException {
    try {
      List customEventSources = new ArrayList();
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/*/events/custom-event-source");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        customEventSources.add(new CustomEventSource(item));
      }

      return customEventSources;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getLogicalEvents() throws FesaMetamodelException {
    try {
      List logicalEvents = new ArrayList();
      // Logical events and groups are read from the events section under any class element, one
      // object per matching element.
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/*/events/logical-event");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        logicalEvents.add(new LogicalEvent(item));
      }

      return logicalEvents;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getLogicalEventGroups() throws FesaMetamodelException {
    try {
      List logicalEventGroups = new ArrayList();
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/*/events/logical-event-group");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        logicalEventGroups.add(new LogicalEventGroup(item));
      }

      return logicalEventGroups;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public List getTargetTimingDomains() throws FesaMetamodelException {
    try {
      List targetTimingDomains = new ArrayList();
      NodeList nodeList = XPathAPI.selectNodeList(_doc, "//equipment-model/*/target-timing-domains/*");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element item = (Element) nodeList.item(i);
        // Each target timing domain is identified only by its element name; attributes and content
        // are ignored.
        targetTimingDomains.add(new String(item.getNodeName()));
      }
      return targetTimingDomains;
    } catch (javax.xml.transform.TransformerException e) {
      throw new FesaMetamodelException(e);
    }
  }

  public Document getDocument () {
    return _doc;
  }
  
  
  /**
   * Visitor entry point: it hands this model to the visitor's visitFesaMetamodel and does no
   * traversal of children here.
   */
  public void accept(FesaMetamodelVisitor visitor) {
    visitor.visitFesaMetamodel(this);
  }
  

}
