/*
 * Wraps one child of a device's alarm-info element: the element name is the alarm name, and its
 * priority attribute, read as a number, is the alarm priority.
 */
package cern.fesa.dms.instantiation.xml;

import java.text.NumberFormat;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AlarmField {

	private static Logger _logger = Logger.getLogger(AlarmField.class);
	Element _elem;

	public AlarmField(Element elem) {
		_elem = elem;
		_logger.debug("AlarmField: " + getName() + " " + elem.getAttribute("priority"));
	}

	public String getName() {
		return _elem.getNodeName();
	}

	/**
	 * @return the parsed priority attribute, or 0 if it cannot be parsed
	 */
	public int getPriority() {
		try {
			// NumberFormat reads only the leading number of the text, so a priority of "3x" gives
			// 3.
			return NumberFormat.getInstance().parse(_elem.getAttribute("priority")).intValue();
		} catch (Exception e) {
			return 0;
		}
	}
}
