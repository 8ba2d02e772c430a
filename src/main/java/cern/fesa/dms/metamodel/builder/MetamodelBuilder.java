package cern.fesa.dms.metamodel.builder;

import cern.fesa.dms.metamodel.xml.FesaMetamodelException;

/**
 * Callbacks for walking a metamodel; each build call is paired with its end call, and nested items
 * are built between a parent's build and end.
 */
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
	 * Properties set context for the io items and actions that follow, until endBuildProperty.
	 */
	public void buildProperty(String name, int order, String timingDomainRef, String propertyType,
		String actionsType, boolean readActions, boolean writeActions, boolean subscriptions, String description) throws FesaMetamodelException;

	public void endBuildProperty();
	
	public void buildIoItem(String nameRef, String classRef, int order, String Criterion, String iomoduleFieldRef, String valueClass,
			String valueDataType, String valueDataTypeDetail, String dim1Constant, String dim2Constant, int dim1Literal,
			int dim2Literal, String iomoduleMin, String iomoduleMax, String minFieldRef, String maxFieldRef)
	throws FesaMetamodelException;

	public void endBuildIoItem();

	public void buildAction(String actionNameRef, boolean scheduling, String filterRef, boolean partialSettings)
					throws FesaMetamodelException;

	public void endBuildAction() throws FesaMetamodelException;

	public void buildCustomTypes() throws FesaMetamodelException;

	public void endBuildCustomTypes();

	public void buildCustomType(String nameRef, String refClass, String valueDataType, String unit) throws FesaMetamodelException;

	public void endBuildCustomType();

	/**
	 * The value is a boxed Integer, so implementations may receive null.
	 */
	public void buildCustomTypeEnum(String enumName, String valueName, Integer value) throws FesaMetamodelException;

	public void endBuildCustomTypeEnum();

	public void buildEvents() throws FesaMetamodelException;

	public void endBuildEvents();

	public void buildCustomEventSource(String nameRef) throws FesaMetamodelException;

	public void endBuildCustomEventSource();

	public void buildLogicalEvent(String nameRef, String refClass, String dimension) throws FesaMetamodelException;

	public void endBuildLogicalEvent();

	public void buildLogicalEventGroup(String nameRef, String groupBy) throws FesaMetamodelException;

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

	public void buildTargetTimingDomain(String nameRef, int period) throws FesaMetamodelException;

	public void endBuildTargetTimingDomain();
}
