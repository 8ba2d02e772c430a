/*
 * Builds a field description from a field XML element, on top of the I/O type data read by the
 * IoType constructor. The element name selects the field type string, with plain data for any
 * unrecognised name. Name, multiplexing criterion, persistency, default value and description are
 * then read from attributes and child elements. The scope is whatever the caller passes;
 * FesaMetamodel passes the parent element name.
 */
package cern.fesa.dms.metamodel.xml;

import org.w3c.dom.Element;

public class DataField extends IoType implements Field {

    private String _scope;
    private String _type;
    private String _name;
    private String _multiplexingCriterion;
    private String _persistency;
    private String _defaultValue;
    private String _description;
	private String _logicalEventGroupName;

    public DataField(String scope, Element elem) throws FesaMetamodelException {

    	super(elem);

        try {

            if (elem.getNodeName().equalsIgnoreCase("fault-field")) {
                _type = "fault";
            } else if (elem.getNodeName().equalsIgnoreCase("interrupt-field")) {
                _type = "interrupt";
                // These are set after super(elem) has run, so interrupt fields always end up
                // scalar short, whatever the base constructor stored.
                _fesaIoType = "scalar";
                _primitiveDataType = "short";
				_logicalEventGroupName = elem.getAttribute("logical-event-group-name-ref");
            } else if (elem.getNodeName().equalsIgnoreCase("state-field")) {
                _type = "state";
            } else if (elem.getNodeName().equalsIgnoreCase("alarm-field")) {
                _type = "alarm";
            } else if (elem.getNodeName().equalsIgnoreCase("rt-missing-alarm-field")) {
                _type = "rt-missing-alarm";
            } else if (elem.getNodeName().equalsIgnoreCase("rt-event-lost-alarm-field")) {
                _type = "rt-event-lost-alarm";
            } else if (elem.getNodeName().equalsIgnoreCase("diagnostic-mode-alarm-field")) {
                _type = "diagnostic-mode-alarm";
            } else {
                _type = "data";
            }

            _scope = scope;
            _name = elem.getAttribute("name");

            _multiplexingCriterion = elem.getAttribute("multiplexing-criterion");
            // getAttribute returns an empty string for a missing attribute, so absence and an
            // empty value both fall back to NONE; persistency likewise defaults to VOLATILE.
            if (_multiplexingCriterion.length() == 0) {
                _multiplexingCriterion = "NONE";
            }
            _persistency = elem.getAttribute("persistency");
            if (_persistency.length() == 0) {
                _persistency = "VOLATILE";
            }

            // Only the first default child counts, and its first child node supplies the text. An
            // empty default element has no child, so the caught NullPointerException leaves the
            // value null; a first child that is an element also yields null.
            Element defaultValue = (Element) org.apache.xpath.XPathAPI.selectSingleNode(elem, "./default");
            if (defaultValue != null) {
                try {
                    _defaultValue = defaultValue.getFirstChild().getNodeValue();
                } catch (NullPointerException e) {

                }
            }

            Element description = (Element) org.apache.xpath.XPathAPI.selectSingleNode(elem, "./description");
            if (description != null) {
                try {
                    _description = description.getFirstChild().getNodeValue();
                } catch (NullPointerException e) {
                }
            }

        } catch (javax.xml.transform.TransformerException e) {
            // XPath failures surface as FesaMetamodelException with the same message.
            throw new FesaMetamodelException(e.getMessage());
        }
    }

    public String getName() {
        return _name;
    }

    public String getScope() {
        return _scope;
    }

    public String getType() {
        return _type;
    }

    public String getMultiplexingCriterion() {
        return _multiplexingCriterion;
    }

    public String getPersistency() {
        return _persistency;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public String getDescription() {
        return _description;
    }

	 public String getLogicalEventGroupName() {
		 return _logicalEventGroupName;
	 }

}
