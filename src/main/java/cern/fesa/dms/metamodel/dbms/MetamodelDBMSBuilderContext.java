/*
 * Mutable holder for the builder's current class name, class version and property name; it does no
 * validation, and the version reads 0 until set.
 */
package cern.fesa.dms.metamodel.dbms;

public class MetamodelDBMSBuilderContext {

	private String _className;
	private int _classVersion;
	private String _propertyName;

	public void setClassName(String className) {
		this._className = className;
	}

	public String getClassName() {
		return _className;
	}

	public void setClassVersion(int classVersion) {
		this._classVersion = classVersion;
	}

	public int getClassVersion() {
		return _classVersion;
	}

	public void setPropertyName(String propertyName) {
		this._propertyName = propertyName;
	}

	public String getPropertyName() {
		return _propertyName;
	}
}
