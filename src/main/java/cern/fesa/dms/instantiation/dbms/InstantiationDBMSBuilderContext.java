package cern.fesa.dms.instantiation.dbms;

/**
 * Context helper class that holds the current FESA Class name, version,
 * FESA server name and Device name while building.
 * 
 */
public class InstantiationDBMSBuilderContext {
	private String _className;
	/**
	 * 0 until setClassVersion is called.
	 */
	private int _classVersion;
	private String _fecName;
	private String _deviceName;

	/**
	 * Set the current name of the FESA Class
	 * @param className FESA Class name
	 */
	public void setClassName(String className) {
		_className = className;
	}
	
	/**
	 * Get the current FESA Class name.
	 */
	public String getClassName() {
		return _className;
	}

	/**
	 * Set the current version of the FESA Class.
	 * 
	 * @param classVersion FESA Class version.
	 */
	public void setClassVersion(int classVersion) {
		_classVersion = classVersion;
	}
	
	/**
	 * Get the current version of the FESA Class.
	 * 
	 * @return int
	 */
	public int getClassVersion() {
		return _classVersion;
	}
	
	/**
	 * Set the current FESA server name.
	 * 
	 * @param fecName FESA server name.
	 */
	public void setFecName(String fecName) {
		_fecName = fecName;
	}
	
	/**
	 * Get the current FESA server name.
	 * 
	 * @return String
	 */
	public String getFecName() {
		return _fecName;
	}

	/**
	 * Set the current FESA Device name. It can also be null when no device is
	 * being handled.
	 * 
	 * @param deviceName FESA Device name or null. 
	 */
	public void setDeviceName(String deviceName) {
		_deviceName = deviceName;
	}
	
	/**
	 * Get the current FESA Device name.
	 * 
	 * @return String
	 */
	public String getDeviceName() {
		return _deviceName;
	}
}
