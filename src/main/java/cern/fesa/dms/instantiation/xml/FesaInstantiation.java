/*
 * Wraps a parsed instantiation document and answers each query by running XPath against it on
 * every call, so nothing is cached and every result reflects the current DOM. The class name,
 * version and front-end name come from the instantiation-unit element. TimingMapping, TimSimDomain
 * and DeviceInstance lists are built fresh from that element's children. XPath and XML errors are
 * rethrown as FesaInstantiationException. FesaInstantiationReader consumes the lists, and
 * visitAllDeviceInstances gives a visitor walk over the devices.
 */
package cern.fesa.dms.instantiation.xml;

import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FesaInstantiation {

	/**
	 * Not used within this library.
	 */
	public static final int NOT_FOUND = -1;

	private static Logger _logger = Logger.getLogger(FesaInstantiation.class);

	Document _doc;

	public FesaInstantiation(Document doc) {
		_doc = doc;
		// The header is read here only for the debug log; if reading fails, the error is logged
		// and the object is still constructed.
		try {
			_logger.debug("FesaInstantiation: " + getClassName() + "/" + getClassVersion() + "@"
					+ getFECName());
		} catch (FesaInstantiationException e) {
			_logger.error("FesaInstantiation: " + e.getMessage());
		}
	}

	public String getClassName() throws FesaInstantiationException {
		try {
			// The leading // finds instantiation-unit at any depth, not only as the root element.
			return FesaXMLToolkit.getValueAsString(_doc, "//instantiation-unit/@class");
		} catch (FesaXMLException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public int getClassVersion() throws FesaInstantiationException {
		try {
			return FesaXMLToolkit.getValueAsInteger(_doc, "//instantiation-unit/@version");
		} catch (FesaXMLException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public String getFECName() throws FesaInstantiationException {
		try {
			return FesaXMLToolkit.getValueAsString(_doc, "//instantiation-unit/FEC-name/text()");
		} catch (FesaXMLException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public List getTimingMappings() throws FesaInstantiationException {
		try {
			ArrayList timingMappings = new ArrayList();
			// Each direct child of timing-mapping yields one TimingMapping in document order, and
			// a failure inside the TimingMapping constructor propagates to the caller.
			NodeList /* of Element */nodeList = XPathAPI.selectNodeList(_doc,
					"//instantiation-unit/timing-mapping/*");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element item = (Element) nodeList.item(i);
				timingMappings.add(new TimingMapping(item));
			}
			return timingMappings;
		} catch (TransformerException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public List getTimSimDomains() throws FesaInstantiationException {
		try {
			ArrayList timSimDomains = new ArrayList();
			NodeList /* of Element */nodeList = XPathAPI.selectNodeList(_doc,
					"//instantiation-unit/timing-simulation/*");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element item = (Element) nodeList.item(i);
				timSimDomains.add(new TimSimDomain(item));
			}
			return timSimDomains;
		} catch (TransformerException e) {
			throw new FesaInstantiationException(e);
		}
	}

	/**
	 * Device instances are the children of the instantiation unit that contain an isMUX element.
	 * 
	 * @return List of DeviceInstance
	 */
	public List getDeviceInstances() throws FesaInstantiationException {
		try {
			ArrayList deviceInstances = new ArrayList();
			NodeList /* of Element */nodeList = XPathAPI.selectNodeList(_doc,
					"//instantiation-unit/*/isMUX/..");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element item = (Element) nodeList.item(i);
				// Every call builds new DeviceInstance objects that read the DOM again, so they
				// include edits made earlier through setAccel.
				deviceInstances.add(new DeviceInstance(item));
			}
			return deviceInstances;
		} catch (TransformerException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public DeviceInstance getGlobalInstance() throws FesaInstantiationException {
		try {
			DeviceInstance globalInstance = null;
			Node node = XPathAPI.selectSingleNode(_doc, "//instantiation-unit/global-instance");
			// Yields null when the document has no global-instance element.
			if (node != null)
				globalInstance = new DeviceInstance((Element) node);
			return globalInstance;
		} catch (TransformerException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public String[] getDeviceNames() throws FesaInstantiationException {
		try {
			List devices = getDeviceInstances();
			// The names are in the same order as getDeviceInstances returns the devices.
			String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); ++i) {
				names[i] = ((DeviceInstance) devices.get(i)).getName();
			}
			return names;
		} catch (NullPointerException e) {
			throw new FesaInstantiationException(e);
		}
	}

	public Document getDocument() {
		return _doc;
	}

	public void accept(FesaInstantiationVisitor visitor) {
		visitor.visitFesaInstantiation(this);
	}

	public void visitAllDeviceInstances(DeviceInstanceVisitor visitor) {
		try {
			// A failing query is logged rather than thrown, and in that case no device is visited.
			List devices = getDeviceInstances();
			if (devices != null) {
				ListIterator devicesIter = devices.listIterator();
				while (devicesIter.hasNext()) {
					((DeviceInstance) devicesIter.next()).accept(visitor);
				}
			}
		} catch (FesaInstantiationException e) {
			_logger.error("FesaInstantiation.visitAllDeviceInstances: " + e.getMessage());
		}
	}
}
