/*
 * Holds one slot and value pair. Built from a DOM element, the slot is the element's node name and
 * the value is the element's "text()" lookup; the string constructor leaves the slot null.
 */
package cern.fesa.dms.instantiation.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import org.w3c.dom.Element;

public class Value {

	String _slot;
	String _value;
	
	public Value(Element elem) throws FesaInstantiationException
	{
		try {
			_slot = elem.getNodeName();
			_value = FesaXMLToolkit.getValueAsString(elem, "text()");
		} catch (FesaXMLException e) {
			throw new FesaInstantiationException(e);
		}
	}
	
	public Value(String value)
	{
		_slot = null;
		_value = value;
	}
	
	public String getSlot()
	{
		return _slot;
	}
	
	public String getValue()
	{
		return _value;
	}
	
}
