/*
 * Wraps an accelerator element of a timing domain and reads its name attribute, rethrowing toolkit
 * errors as FesaTimingException.
 */
package cern.fesa.dms.timing.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import org.w3c.dom.Element;

public class Accelerator {

	Element _elem;
	
	public Accelerator(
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

}
