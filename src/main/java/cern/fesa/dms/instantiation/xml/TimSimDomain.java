/*
 * Wraps one timing-simulation child element, storing none of its data.
 */
package cern.fesa.dms.instantiation.xml;

import org.w3c.dom.Element;

public class TimSimDomain {
  public TimSimDomain(Element elem)
    throws FesaInstantiationException
  {
  }
}
