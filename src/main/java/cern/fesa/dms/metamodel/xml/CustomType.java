/*
 * Turns one custom-type element into a typed definition: the constructor picks a kind from the
 * element name and fills either a single string value or an ordered symbol-to-integer map.
 * Constants, PLC extended types and structs are simple values, every other accepted kind is a map
 * value, and isSimpleValue, isEnumValue and getValueAsString branch on that split. The constructor
 * is package-private, so instances come from code such as FesaMetamodel.getCustomTypes.
 */
package cern.fesa.dms.metamodel.xml;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a FESA custom type.
 */

public final class CustomType {

  public static final String CONST_UINT = "CONST_UINT";
  public static final String CONST = "CONST";
  public static final String ENUM = "ENUM";
  public static final String STATE_ENUM = "STATE_ENUM";
  public static final String BIT_ENUM_16 = "BIT_ENUM_16";
  public static final String BIT_ENUM_32 = "BIT_ENUM_32";
  public static final String PLC_EXTENDED_TYPE = "PLC_EXTENDED_TYPE";
  public static final String STRUCT = "STRUCT";
  public static final String DIAG_FWK_TOPIC = "DIAG_FWK_TOPIC";
  public static final String DIAG_CUSTOM_TOPIC = "DIAG_CUSTOM_TOPIC";

  /**
   * The whole element name must be b plus one or two digits, e.g. b0 or b15.
   */
  private static Pattern _bitEnumPattern = Pattern.compile("b[0-9]{1,2}");
  private static Pattern _statusEnumPattern = Pattern.compile("(UNKNOWN)|(ON)|(OFF)|(STANDBY)|(INITIALIZING)|(REMOTE)|(LOCAL)|(custom-state)");

  private String _name;
  private String _underlyingFesaType;
  private String _valueDataType;
  /**
   * Filled only for map kinds and null for simple kinds; keeps document order.
   */
  private LinkedHashMap _enumValue;
  /**
   * Set only for simple kinds: the value attribute for constants, the name for PLC extended types
   * and the STRUCT constant for structs.
   */
  private String _simpleValue;

  /**
   * Element names are compared ignoring case; an unlisted name throws, so no partially built type
   * escapes.
   */
  CustomType(Element elem) throws FesaMetamodelException {
    _name = elem.getAttribute("name");
    if (elem.getNodeName().equalsIgnoreCase("constant-unsigned-int")) {
      _underlyingFesaType = CONST_UINT;
      _valueDataType = null;
      _simpleValue = elem.getAttribute("value");
    } else if (elem.getNodeName().equalsIgnoreCase("constant")) {
      _underlyingFesaType = CONST;
      _valueDataType = elem.getAttribute("type");
      _simpleValue = elem.getAttribute("value");
    } else if (elem.getNodeName().equalsIgnoreCase("enum")) {
      _underlyingFesaType = ENUM;
      _valueDataType = null;
      _enumValue = parseEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("state-enum")) {
      _underlyingFesaType = STATE_ENUM;
      _valueDataType = null;
      _enumValue = parseEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("bit-enum-16bits")) {
      _underlyingFesaType = BIT_ENUM_16;
      _valueDataType = null;
      _enumValue = parseBitEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("bit-enum-32bits")) {
      _underlyingFesaType = BIT_ENUM_32;
      _valueDataType = null;
      _enumValue = parseBitEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("plc-extended-type")) {
      _underlyingFesaType = PLC_EXTENDED_TYPE;
      _valueDataType = _name;
      _simpleValue = _name;
    } else if (elem.getNodeName().equalsIgnoreCase("diag-fwk-topic")) {
      _underlyingFesaType = DIAG_FWK_TOPIC;
      _valueDataType = null;
      _enumValue = parseBitEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("diag-custom-topic")) {
      _underlyingFesaType = DIAG_CUSTOM_TOPIC;
      _valueDataType = null;
      _enumValue = parseBitEnumValue(elem);
    } else if (elem.getNodeName().equalsIgnoreCase("struct")) {
      _underlyingFesaType = STRUCT;
      _valueDataType = null;
      _simpleValue = STRUCT;
    } else {
      throw new FesaMetamodelException("Unknown data type " + elem.getNodeName());
    }
  } 


  /**
   * Non-element children such as whitespace text are skipped. Values are parsed with the
   * default-locale NumberFormat, so an empty or non-numeric value stores null and a fraction is
   * truncated; in a locale with a dot decimal point, 2.7 gives 2. A repeated symbol keeps its
   * first position but takes the later value.
   */
  private LinkedHashMap parseEnumValue(Element enumElem) {
    NodeList nodeList = enumElem.getChildNodes();
    LinkedHashMap map = new LinkedHashMap(nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node instanceof Element &&
          (node.getNodeName().equals("item") || _statusEnumPattern.matcher(node.getNodeName()).matches())) {
        Element itemElem = (Element) node;
        Integer value; 
        try {
          value = new Integer(NumberFormat.getInstance().parse(itemElem.getAttribute("value")).intValue());
        } catch (ParseException e) {
          value = null;
        }
        map.put(itemElem.getAttribute("symbol"), value);
      }
    }
    return map;
  }


  /**
   * Bit numbers come from counting matching children in document order, not from the digits in
   * their names, so children b3 and b7 get 0 and 1. Non-matching children take no bit number.
   */
  private LinkedHashMap parseBitEnumValue(Element enumElem) {
    NodeList nodeList = enumElem.getChildNodes();
    LinkedHashMap map = new LinkedHashMap(nodeList.getLength());
    int bit = 0;
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node instanceof Element && _bitEnumPattern.matcher(node.getNodeName()).matches()) {
        Element itemElem = (Element) node;
        map.put(itemElem.getAttribute("name"), new Integer(bit++));
      }
    }
    return map;
  }


  public String getName() {
    return _name;
  }

  public String getUnderlyingFesaType() {
    return _underlyingFesaType;
  }

  public String getValueDataType() {
    return _valueDataType;
  }

  /**
   * The simple kinds are listed explicitly; any other kind the constructor accepts counts as a map
   * value.
   */
  public boolean isSimpleValue() {
    if (_underlyingFesaType.equals(CONST_UINT) ||
        _underlyingFesaType.equals(CONST) ||
        _underlyingFesaType.equals(PLC_EXTENDED_TYPE) ||
        _underlyingFesaType.equals(STRUCT)) {
      return true;
    } else {
      // enum type
      return false;
    }
  }

  public boolean isEnumValue() {
    return !isSimpleValue();
  }

  /**
   * Joins entries as key=value with single spaces, e.g. ON=1 OFF=0; a null value prints as null
   * and an empty map gives an empty string.
   */
  private String mapToString(Map map) {
    StringBuffer s = new StringBuffer();
    String sep = "";
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      s.append(sep);
      s.append(entry.getKey() + "=" + entry.getValue());
      sep = " ";
    }
    return s.toString();
  }

  public String getValueAsString() {
    if (isSimpleValue()) {
      return _simpleValue;
    } else {
      return mapToString(_enumValue);
    }
  }
  
  public String getSimpleValue () {
    return _simpleValue;
  }
  
  /**
   * Returns the internal map itself, not a copy, and null for simple kinds.
   */
  public Map getEnumValue () {
    return _enumValue;
  }
}
