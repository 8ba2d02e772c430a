/*
 * Wraps an entry element and reads its name and integer value attributes, rethrowing toolkit
 * errors as FesaTimingException.
 */
package cern.fesa.dms.timing.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import org.w3c.dom.Element;

public class Entry {

	Element _elem;
	
	public Entry(
			Element elem) {
		
		_elem = elem;
	}
	
	public String getName() 
	throws FesaTimingException {
		try {
			return FesaXMLToolkit.getValueAsString(_elem, "@name");
		}
		catch (FesaXMLException exc) {
			throw new FesaTimingException(exc);
		}
	}

	public int getValue() 
	throws FesaTimingException {
		
		try {
			Integer value = FesaXMLToolkit.getValueAsInteger(_elem, "@value");
			// A null from the toolkit becomes 0, which looks the same as an explicit value of
			// zero.
			return (value != null ? value.intValue() : 0);	
		}
		catch (FesaXMLException exc) {
			throw new FesaTimingException(exc);
		}
	}
}
