/*
 * Wraps a multiplexing-manager element: it reads the name and the machine, group and depth integer
 * attributes, and lists the element's entry children as Entry wrappers. Toolkit and XPath failures
 * are rethrown as FesaTimingException.
 */
package cern.fesa.dms.timing.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MultiplexingManager {

	Element _elem;
	
	public MultiplexingManager(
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

	public int getMachine() 
	throws FesaTimingException {
		return getIntVal("@machine");
	}
	
	public int getGroup() 
	throws FesaTimingException {
		return getIntVal("@group");
	}

	public int getDepth() 
	throws FesaTimingException {
		return getIntVal("@depth");
	}
	
	/**
	 * Shared by the three integer getters; a null result from the toolkit becomes 0.
	 */
	private int getIntVal(
			String xPath)
	throws FesaTimingException {
		
		try {
			Integer value = FesaXMLToolkit.getValueAsInteger(_elem, xPath);
			return (value != null ? value.intValue() : 0);	
		}
		catch (FesaXMLException exc) {
			throw new FesaTimingException(exc);
		}
	}
	
	public List getEntries()
	throws FesaTimingException {
		
		try {
			
			List results = new ArrayList();
			// Only direct entry children are selected, in document order; each call builds a new
			// list of new wrappers over the same elements.
			NodeList list = XPathAPI.selectNodeList(_elem, "./entry");

			for (int i = 0; i < list.getLength(); i++) {
				
				Element elem = (Element) list.item(i);
				results.add(new Entry(elem));
			}
			
			return results;
		}
		catch (TransformerException exc) {
			throw new FesaTimingException(exc);
		}
	}	
}
