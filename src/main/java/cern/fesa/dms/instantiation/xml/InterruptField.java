/*
 * Wraps a field element that carries a concrete-event-name attribute; the name is the element
 * name, and the event name is read from the DOM on every call.
 */
package cern.fesa.dms.instantiation.xml;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class InterruptField {
  private static Logger _logger = Logger.getLogger(InterruptField.class);
  
  Element _elem;
  
  public InterruptField(Element elem)
  {
    _elem=elem;
    _logger.debug("Field: "+getName());
  }
  
  public String getName()
  {
    return _elem.getNodeName();
  }
  
  /**
   * @return     the concrete-event-name attribute, or null if absent
   */
  public String getConcreteEventName()
  {
    try {
        NamedNodeMap attrs=_elem.getAttributes();
        // getNamedItem gives null for a missing attribute, so getNodeValue then throws the
        // exception caught below.
        return attrs.getNamedItem("concrete-event-name").getNodeValue();
    } catch (NullPointerException e) {
      return null;
    }
  }
  
}
