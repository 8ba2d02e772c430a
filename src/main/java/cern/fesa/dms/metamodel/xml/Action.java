/*
 * Holds one action read from an XML element. An element named default-action (in any case) becomes
 * the default action with no server action reference. Any other element supplies its
 * server-action-name-ref attribute. The partial-setting flag starts false and can only be switched
 * on.
 */
package cern.fesa.dms.metamodel.xml;

import org.w3c.dom.Element;

public class Action {
	private String _getSetType;
	private boolean _isDefault;
	private String _serverActionNameRef;
	private boolean _isPartialSettingAllowed;

	public Action(Element elem) throws FesaMetamodelException {
		_getSetType = elem.getAttribute("get-set-type");
		if (elem.getNodeName().equalsIgnoreCase("default-action")) {
			_isDefault = true;
			_serverActionNameRef = null;
		} else {
			_isDefault = false;
			_serverActionNameRef = elem.getAttribute("server-action-name-ref");
		}
	}

	public String getGetSetType() {
		return _getSetType;
	}

	public boolean isDefault() {
		return _isDefault;
	}

	public String getServerActionNameRef() {
		return _serverActionNameRef;
	}

	public void setPartialSettingAllowed() {
		_isPartialSettingAllowed = true;
	}

	public boolean isPartialSettingAllowed() {
		return _isPartialSettingAllowed;
	}

}
