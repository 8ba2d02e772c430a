/*
 * Collects the type, logical unit and channel of one hardware address slot, which DeviceInstance
 * fills from up to three separate hwN elements. Each value stays null until its element is seen.
 */
package cern.fesa.dms.instantiation.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import org.w3c.dom.Element;

public class HwAdrsField {
  String _type;
  Integer _lun;
  Integer _channel;
  
  /**
   * Sets type, lun or channel from the FINAL attribute, depending on the element name suffix after "hwN".
   * 
   * @param elem         Element
   * @throws FesaInstantiationException
   */
  public void set(Element elem)
    throws FesaInstantiationException
  {
    try {
      String fieldName=elem.getNodeName();
        // substring(3) drops the three-character hwN prefix, so hw2Lun tests "Lun"; the comparison
        // ignores case, and any other suffix leaves the object unchanged.
        if(fieldName.substring(3).equalsIgnoreCase("type"))
      setType(FesaXMLToolkit.getValueAsString(elem,"./@FINAL"));
      else if(fieldName.substring(3).equalsIgnoreCase("lun"))
        setLun(FesaXMLToolkit.getValueAsInteger(elem,"./@FINAL"));
      else if(fieldName.substring(3).equalsIgnoreCase("ch"))
        setChannel(FesaXMLToolkit.getValueAsInteger(elem,"./@FINAL"));
    } catch (FesaXMLException e) {
        throw new FesaInstantiationException(e);
    }
  }
  
  public void setType(String type)
  {
    _type=type;
  }
  
  public String getType()
  {
    return _type;
  }
  
  public void setLun(Integer lun)
  {
    _lun=lun;
  }
  
  public Integer getLun()
  {
    return _lun;
  }
  
  public void setChannel(Integer channel)
  {
    _channel=channel;
  }
  
  public Integer getChannel()
  {
    return _channel;
  }
}
