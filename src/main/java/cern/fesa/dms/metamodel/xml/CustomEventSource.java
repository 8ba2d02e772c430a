/*
 * Keeps the name attribute of a custom event source element, read once at construction.
 */
package cern.fesa.dms.metamodel.xml;

import org.w3c.dom.Element;

public class CustomEventSource {

  private String _name;

  public CustomEventSource(Element elem) throws FesaMetamodelException {
    _name = elem.getAttribute("name");
  }

  public String getName() {
    return _name;
  }

}
