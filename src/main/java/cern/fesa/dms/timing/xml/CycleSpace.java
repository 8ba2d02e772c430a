/*
 * Starting point over a parsed cycle-space document: it finds the timing-domain elements and hands
 * each one to a TimingDomain wrapper, through which the rest of the element tree is read.
 */
package cern.fesa.dms.timing.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CycleSpace {

	public static final int NOT_FOUND = -1;
	
	Document _doc;
	
	public CycleSpace(
			Document doc) {
		
		_doc = doc;
	}

	public List getTimingDomains() {
		
		try {
			
			List results = new ArrayList();
			// Matches timing-domain children of any cycle-space-configuration element, in document
			// order.
			NodeList list = XPathAPI.selectNodeList(_doc, "//cycle-space-configuration/timing-domain");

			for (int i = 0; i < list.getLength(); i++) {
				
				Element elem = (Element) list.item(i);
				results.add(new TimingDomain(elem));
			}
			
			return results;
		}
		catch (TransformerException exc) {
			return null;
		}
	}
	
}
