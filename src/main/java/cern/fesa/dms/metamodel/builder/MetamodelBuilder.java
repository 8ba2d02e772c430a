/*
 * Defines a callback sequence for turning a device class description into another representation.
 * Each section or item has a build call carrying its attributes and a matching endBuild call.
 * Every build call may fail with FesaMetamodelException, but endBuildAction is the only end call
 * that declares it. In the database builder, buildInformation records the class name and version
 * that every later insert is keyed on, so it has to come first.
 */
package cern.fesa.dms.metamodel.builder;

import cern.fesa.dms.metamodel.xml.FesaMetamodelException;

public interface MetamodelBuilder {

	public void buildInformation(String deviceClassName, int version, String type,
			String description, String frameworkVersion) throws FesaMetamodelException;

	public void endBuildInformation();

	public void buildOwnership(String loginName, String role, String accessType)
					throws FesaMetamodelException;

	public void endBuildOwnership();

	public void buildInterface() throws FesaMetamodelException;

	public void endBuildInterface();

	/**
	 * In the database builder this call is stateful: buildIoItem and buildAction calls made before
	 * endBuildProperty are attached to the property named here.
	 */
	public void buildProperty(String name, int order, String scope, String type,
		String subtype, boolean isReadable, boolean isWritable, boolean isAlarm, String description) throws FesaMetamodelException;

	public void endBuildProperty();
	
	/**
	 * Both named and literal dimensions are passed, as are literal bounds and bound field names;
	 * the database builder forwards all sixteen values to its inserter unchanged.
	 */
	public void buildIoItem(String name, String clazz, int order, String multiplexingCriterion, String fieldName, String fesaIoType,
			String primitiveDataType, String customDataType, String constDim1, String constDim2, int literalDim1,
			int literalDim2, String min, String max, String minField, String maxField)
	throws FesaMetamodelException;

	public void endBuildIoItem();

	public void buildAction(String getSetType, boolean isDefault, String serverActionNameRef, boolean isPartialSettingAllowed)
					throws FesaMetamodelException;

	public void endBuildAction() throws FesaMetamodelException;

	public void buildCustomTypes() throws FesaMetamodelException;

	public void endBuildCustomTypes();

	public void buildCustomType(String nameRef, String underlyingFesaType, String valueDataType, String value) throws FesaMetamodelException;

	public void endBuildCustomType();

	/**
	 * Takes one symbol per call, grouped under enumName; value is a boxed Integer, so callers can
	 * pass null.
	 */
	public void buildCustomTypeEnum(String enumName, String symbol, Integer value) throws FesaMetamodelException;

	public void endBuildCustomTypeEnum();

	public void buildEvents() throws FesaMetamodelException;

	public void endBuildEvents();

	public void buildCustomEventSource(String nameRef) throws FesaMetamodelException;

	public void endBuildCustomEventSource();

	public void buildLogicalEvent(String nameRef, String type, String customEventSourceName) throws FesaMetamodelException;

	public void endBuildLogicalEvent();

	public void buildLogicalEventGroup(String nameRef, String type) throws FesaMetamodelException;

	public void endBuildLogicalEventGroup();

	public void buildData() throws FesaMetamodelException;

	public void endBuildData();

	public void buildField(String scope, String type, String name, String multiplexingCriterion, String persistency,
			String fesaIoType, String primitiveDataType, String customDataType, String logicalEventGroup,
			String constDim1, String constDim2, int literalDim1, int literalDim2,
			String defaultValue, String description) throws FesaMetamodelException;

	public void endBuildField();

	public void buildTargetTimingDomains() throws FesaMetamodelException;

	public void endBuildTargetTimingDomains();

	public void buildTargetTimingDomain(String nameRef, int order) throws FesaMetamodelException;

	public void endBuildTargetTimingDomain();
}
