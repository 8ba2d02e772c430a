package cern.fesa.dms.instantiation.xml;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;

public final class TimingMapping {
  private static Logger _logger = Logger.getLogger(TimingMapping.class);
  
  String _name;
  String _type;
  String _value;
  int _code;
  
  private void init()
  {
    // Code stays -1 when there is no matching child or no value.
    _code=-1;
  }
  
  /**
   * Reads the first LTIM, LTIM-HARD, CTIM or TIMER child; the code is the number after the last colon
   * of its value attribute, or the whole value if it has no colon.
   * 
   * @param elem         Element
   * @throws FesaInstantiationException
   */
  public TimingMapping(Element elem)
    throws FesaInstantiationException
  {
    init();
    try {
        if(elem!=null) {
        _name=elem.getNodeName();
        Element node;
        node=(Element)XPathAPI.selectSingleNode(elem,
          "./*[local-name()='LTIM' or local-name()='LTIM-HARD' or local-name()='CTIM' or local-name()='TIMER']");
        if(node!=null) {
          _type=node.getNodeName();
          _value=node.getAttribute("value");
          // getAttribute gives an empty string, not null, for a missing attribute; the code then
          // stays -1.
          if(_value.length()>0){
          	int colonPos=_value.lastIndexOf(':'); 
            if(colonPos!=-1)
              _code=NumberFormat.getInstance().parse(_value.substring(colonPos+1)).intValue();
            else{
            	// Parses a leading number in the default locale and truncates it, so "12.7" gives
            	// 12.
            	_code=NumberFormat.getInstance().parse(_value).intValue();
            }
          }
        }
      }
    } catch (TransformerException e) {
        throw new FesaInstantiationException(e);
    } catch (ParseException pe) {
      throw new FesaInstantiationException(pe);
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
  
  public String getValue()
  {
    return _value;
  }
  
  public int getCode()
  {
    return _code;
  }
}
