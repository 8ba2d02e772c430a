/*
 * Wraps one field element and derives its value from the element's attributes. Bit attributes are
 * collected into a string of 0s and 1s, and the first other attribute met replaces the whole value
 * and ends the scan.
 */
package cern.fesa.dms.instantiation.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Field {
  private static Logger _logger = Logger.getLogger(Field.class);
  
  Element _elem;
  
  public Field(Element elem)
  {
    _elem=elem;
    _logger.debug("Field: "+getName());
  }
  
  public String getName()
  {
    return _elem.getNodeName();
  }
  
  public String getValue()
  {
    final String bitPatternRegEx="b[0-9]{1,2}";
    Pattern pattern=Pattern.compile(bitPatternRegEx);
    StringBuffer value=new StringBuffer();
    NamedNodeMap attrs=_elem.getAttributes();
    boolean done=false;
    // Attributes are visited in NamedNodeMap order: b0="1" followed by b1="false" gives "10", and
    // an element with no attributes gives an empty string.
    for(int i=0;i<attrs.getLength() && !done;++i) {
      Node attr=attrs.item(i);
      // find() accepts any name that contains b followed by digits, not only a name that is
      // exactly b0 to b99.
      Matcher matcher = pattern.matcher(attr.getNodeName());
      if(matcher.find()){
        // any attr that is a bit (b0,b1..)
        String bitValue=attr.getNodeValue().trim();
        if(bitValue.equalsIgnoreCase("0") ||
          bitValue.equalsIgnoreCase("false")) { 
              value.append("0"); 
            } 
        else {
          value.append("1"); 
        }
      } else if (attr.getNodeName().equalsIgnoreCase("concrete-event-name")) {
          // keep only the part after the last colon
          String nodeval = attr.getNodeValue();
          // For "a:b:7" this keeps "7"; with no colon, lastIndexOf gives -1, so the whole text is
          // kept.
          value=new StringBuffer(nodeval.substring(nodeval.lastIndexOf(":")+1, nodeval.length()));
          done=true;
      }
      else {
        // any other attr (value, ...)
        value=new StringBuffer(attr.getNodeValue());
        done=true;
      }
    }
    return value.toString();
  }
  
}
