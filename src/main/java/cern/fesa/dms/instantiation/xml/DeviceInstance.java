/*
 * Turns one device element into cached lookup data when it is constructed. Selected text children
 * become named attributes, alarm-info children become AlarmFields, and hwNType, hwNLun and hwNCh
 * children fill up to six HwAdrsField slots. Every other child becomes an InterruptField or a
 * PlainField. The getters return these cached results without reading the DOM again; only setAccel
 * edits the element and the cache together. FesaInstantiation creates these objects, and
 * FesaInstantiationReader walks their getters.
 */
package cern.fesa.dms.instantiation.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a single device instance within the instantiation file. In the xml-file, the device
 * instance is an element with an unknown element name and multiple sub-elements with arbitrary element names
 * containing the values for HW-Addresses, description, etc.
 */
public class DeviceInstance {

	private static Logger _logger = Logger.getLogger(DeviceInstance.class);

	/**
	 * Each pattern is applied with matches(), so a child name must equal one alternative entirely,
	 * not merely contain it.
	 */
	private static Pattern _attrPattern = Pattern.compile("(description)|(accelerator)|(timingDomain)|(isMUX)");
	private static Pattern _alarmInfoPattern = Pattern.compile("(alarm-info)");
	/**
	 * Accepts hw1 to hw6 followed by Type, Lun or Ch in exactly that case, such as hw3Lun; a name
	 * like hw7Lun falls through to the interrupt and plain branches.
	 */
	private static Pattern _hwAdrsPattern = Pattern.compile("hw[1-6]((Type)|(Lun)|(Ch))");
	private static Pattern _skipPattern = Pattern.compile("className");

	Element _elem;
	/**
	 * Keyed by "name" and by each matched child name; the values are the text taken from the DOM.
	 */
	Map _instanceAttrs;
	/**
	 * Index 0 holds hw1 and index 5 holds hw6; a slot stays null when the element has no child for
	 * that number.
	 */
	HwAdrsField[] _hwAdrsFields;
	ArrayList _interruptFields;
	ArrayList _plainFields;
	ArrayList _alarmFields;

	public DeviceInstance(Element elem) {
		_elem = elem;
		_instanceAttrs = new HashMap();
		_hwAdrsFields = new HwAdrsField[6];
		_interruptFields = new ArrayList();
		_plainFields = new ArrayList();
		_alarmFields = new ArrayList();
		// Any failure below is only logged, so the object keeps whatever it collected before the
		// failure and skips the remaining children.
		try {
            _instanceAttrs.put("name", FesaXMLToolkit.getValueAsString(_elem, "@name"));
			_logger.debug("DeviceInstance: " + getName());
			NodeList /* of Element */nodeList;
			nodeList = XPathAPI.selectNodeList(_elem, "./*");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element item = (Element) nodeList.item(i);
				String fieldName = item.getNodeName();
				// The checks run in this order, so a name that matches an earlier pattern never
				// reaches a later branch.
				if (!_skipPattern.matcher(fieldName).matches()) {
					if (_attrPattern.matcher(fieldName).matches()) {
						_instanceAttrs.put(fieldName, FesaXMLToolkit.getValueAsString(item, "./text()"));
					} else {
						if (_alarmInfoPattern.matcher(fieldName).matches()) {
							NodeList alarmFieldNodes;
							alarmFieldNodes = XPathAPI.selectNodeList(item, "./*");
							for (int j = 0; j < alarmFieldNodes.getLength(); j++) {
								_alarmFields.add(new AlarmField((Element) alarmFieldNodes.item(j)));
							}
						} else {
							if (_hwAdrsPattern.matcher(fieldName).matches()) {
								// the digit after "hw" selects the hardware address slot (1..6)
								int seqno = NumberFormat.getInstance().parse(fieldName.substring(2, 3)).intValue();
								// hw3Type, hw3Lun and hw3Ch share one HwAdrsField: the first of
								// them creates it at index 2, and each one fills in its own part.
								if (_hwAdrsFields[seqno - 1] == null)
									_hwAdrsFields[seqno - 1] = new HwAdrsField();
								_hwAdrsFields[seqno - 1].set(item);
							} else {
								NamedNodeMap attributes = item.getAttributes();
								Node attr;
								// Only the presence of concrete-event-name is tested here;
								// InterruptField reads its value later.
								if ((attr = attributes.getNamedItem("concrete-event-name")) != null) {
									_interruptFields.add(new InterruptField(item));
								} else {
									_plainFields.add(new PlainField(item));
								}
							}
						}
					}
				}
			}
		} catch (ParseException e) {
			_logger.error("DeviceInstance: " + e.getMessage());
		} catch (FesaXMLException e) {
			_logger.error("DeviceInstance: " + e.getMessage());
		} catch (FesaInstantiationException e) {
			_logger.error("DeviceInstance: " + e.getMessage());
		} catch (TransformerException e) {
			_logger.error("DeviceInstance: " + e.getMessage());
		}
	}

	public String getName() throws FesaInstantiationException {
		return (String) _instanceAttrs.get("name");
	}

	public String getAccel() throws FesaInstantiationException {
		return (String) _instanceAttrs.get("accelerator");
	}

	/**
	 * Replaces the text of the accelerator element, creating it before the timingDomain element if missing.
	 * 
	 * @param accel
	 *            String
	 */
	public void setAccel(String accel) throws FesaInstantiationException {
		try {
			Document ownerDoc = _elem.getOwnerDocument();
			Element accelElem = (Element) XPathAPI.selectSingleNode(_elem, "./accelerator");
			if (accelElem == null) {
				accelElem = ownerDoc.createElement("accelerator");
				// With no timingDomain child the reference node is null, and DOM insertBefore then
				// appends the new element at the end.
				_elem.insertBefore(accelElem, XPathAPI.selectSingleNode(_elem, "./timingDomain"));
			}
			// Removing every child first leaves the element with exactly one text node, which
			// holds accel.
			while (accelElem.hasChildNodes())
				accelElem.removeChild(accelElem.getFirstChild());
			accelElem.appendChild(ownerDoc.createTextNode(accel));
			// The cache must be updated too, because getAccel reads only _instanceAttrs and never
			// the DOM.
			_instanceAttrs.put("accelerator", accel);
		} catch (TransformerException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public String getTimingDomain() throws FesaInstantiationException {
		return (String) _instanceAttrs.get("timingDomain");
	}

	public String getDescription() throws FesaInstantiationException {
		return (String) _instanceAttrs.get("description");
	}

	public boolean isMultiplexed() throws FesaInstantiationException {
		String isMUX = (String) _instanceAttrs.get("isMUX");
		// Null, or "false" in any case, gives false; any other text, such as "0", gives true.
		if (isMUX == null || isMUX.equalsIgnoreCase("false"))
			return false;
		else
			return true;
	}

	public List getInterruptFields() throws FesaInstantiationException {
		// Returns the internal list itself, so a caller that changes it changes this instance; the
		// two getters below do the same.
		return _interruptFields;
	}

	public List getAlarmFields() throws FesaInstantiationException {
		return _alarmFields;
	}

	public List getPlainFields() throws FesaInstantiationException {
		return _plainFields;
	}

	/**
	 * The array always has six entries, and callers must skip the null ones.
	 */
	public HwAdrsField[] getHwAdrsFields() throws FesaInstantiationException {
		return _hwAdrsFields;
	}

	/**
	 * Double dispatch: hands this instance to the visitor's callback.
	 */
	public void accept(DeviceInstanceVisitor visitor) {
		visitor.visitDeviceInstance(this);
	}
}
