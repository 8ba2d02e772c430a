/*
 * Callback interface for building an instantiation description piece by piece. A caller first
 * reports the unit (class, version, server), then timing mappings and device instances with their
 * fields. Each build call is paired with an end call that closes that element. Implementations may
 * keep state between calls, so the order in which a caller issues them matters.
 */
package cern.fesa.dms.instantiation.builder;

import cern.fesa.dms.instantiation.xml.FesaInstantiationException;

public interface InstantiationBuilder {
    void buildInformation(String className, int classVersion, String fecName) 
		throws FesaInstantiationException;
    void endBuildInformation();
    void buildTimingMapping(int seqno, String name, String type, 
		String value, int code) throws FesaInstantiationException;
    void endBuildTimingMapping();
    void buildDeviceInstance(String name, String scope, String accel, 
		String timingDomain, boolean isMultiplexed, String description)
		throws FesaInstantiationException;
    void endBuildDeviceInstance();
    void buildInterruptField(String name, String type, int code) 
    	throws FesaInstantiationException;
	/**
	 * Overload for an interrupt field that is driven by a simulated event name instead of a timing
	 * type and code.
	 */
	void buildInterruptField(String name, String simulEventName)
		throws FesaInstantiationException;
    void buildHwAdrsField(int seqno, String type, Integer lun, Integer channel) 
    	throws FesaInstantiationException;
    void endBuildHwAdrsField();
    void endBuildInterruptField();
    void buildAlarmField(String alarmPropertyName, int priority) 
    	throws FesaInstantiationException;
    void endBuildAlarmField();
    void buildPlainField(String name, String value) 
    	throws FesaInstantiationException;
    void endBuildPlainField();
}
