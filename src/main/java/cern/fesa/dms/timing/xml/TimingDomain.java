/*
 * Wraps a timing-domain element: it reads the domain name and lists its direct accelerator and
 * multiplexing-manager children as Accelerator and MultiplexingManager wrappers. Each list call
 * runs a fresh XPath query, so results follow the current element tree, and XPath failures surface
 * as FesaTimingException.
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

public class TimingDomain {

	Element _elem;
	
	public TimingDomain(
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

	public List getAccelerators() 
	throws FesaTimingException {
		
		try {
			
			List results = new ArrayList();
			// The relative path limits matches to children of this domain, so elements under other
			// domains are not picked up.
			NodeList list = XPathAPI.selectNodeList(_elem, "./accelerator");

			for (int i = 0; i < list.getLength(); i++) {
				
				Element elem = (Element) list.item(i);
				results.add(new Accelerator(elem));
			}
			
			return results;
		}
		catch (TransformerException exc) {
			throw new FesaTimingException(exc);
		}
	}

	public List getMultiplexingManagers() 
	throws FesaTimingException {
		
		try {
			
			List results = new ArrayList();
			// Returns an empty list, not null, when the domain has no managers.
			NodeList list = XPathAPI.selectNodeList(_elem, "./multiplexing-manager");

			for (int i = 0; i < list.getLength(); i++) {
				
				Element elem = (Element) list.item(i);
				results.add(new MultiplexingManager(elem));
			}
			
			return results;
		}
		catch (TransformerException exc) {
			throw new FesaTimingException(exc);
		}
	}
}
