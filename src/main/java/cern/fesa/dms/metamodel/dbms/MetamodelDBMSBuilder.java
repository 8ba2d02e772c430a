/*
 * Writes a device class metamodel into a relational database as the MetamodelBuilder callbacks
 * arrive. Each build call logs its arguments at debug level and then hands them to a
 * MetamodelDBMSInserter bound to the JDBC connection, prefixed with the class name and version
 * held in a shared MetamodelDBMSBuilderContext. buildInformation fills that context. For
 * property-level rows, buildProperty also sets the property name, which endBuildProperty clears,
 * so calls must arrive in document order. Any MetamodelDBMSException from the inserter is rethrown
 * as FesaMetamodelException, keeping its message text and naming the item being built. The
 * section-level build calls and every end call except endBuildProperty do nothing.
 */
package cern.fesa.dms.metamodel.dbms;

import cern.fesa.dms.metamodel.builder.MetamodelBuilder;
import cern.fesa.dms.metamodel.xml.FesaMetamodelException;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class MetamodelDBMSBuilder implements MetamodelBuilder {
	
	/**
	 * Shared by all instances and used only for debug tracing of each insert's arguments.
	 */
	private static Logger _logger = Logger.getLogger(MetamodelDBMSBuilder.class);
	
	/**
	 * Performs every database write; each build method passes it the class name and version first.
	 */
	private MetamodelDBMSInserter _ins;
	/**
	 * Carries state across callbacks: the class name and version from buildInformation, and the
	 * current property name between buildProperty and endBuildProperty.
	 */
	private MetamodelDBMSBuilderContext _ctx;
	
	/**
	 * The connection goes only to the inserter; this class never uses it directly.
	 */
	public MetamodelDBMSBuilder(Connection conn)
	{
		_ins = new MetamodelDBMSInserter(conn);
		_ctx = new MetamodelDBMSBuilderContext();
	}
	
	/***************
	 * Information *
	 ***************/

	public void buildInformation(String className, int classVersion, String type, String description,
			String frameworkVersion)
			throws FesaMetamodelException {
		// Stored before the inserts and kept even if they fail, because every later callback reads
		// the class name and version from the context rather than from its own arguments.
		_ctx.setClassName(className);
		_ctx.setClassVersion(classVersion);
		try {
			_logger.debug("Inserting device class: className=" + _ctx.getClassName());
			// Inserts the class row first, then the version row for the same class name, which
			// also carries type, description and framework version.
			_ins.insertDeviceClass(_ctx.getClassName());
			_logger.debug("Inserting class version: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; frameworkVersion=" + frameworkVersion
					+ "; type=" + type
					+ "; description=" + description);
			_ins.insertClassVersion(_ctx.getClassName(), _ctx.getClassVersion(), type, description, frameworkVersion);
		} catch (MetamodelDBMSException e) {
			// Names the class as name/version: class X at version 2 gives "the device class X/2: "
			// followed by the inserter's message.
			throw new FesaMetamodelException("When building database representation of the device class "
					+ className + "/" + classVersion + ": " + e.getMessage());
		}
	}

	public void endBuildInformation() {
	}

	/**************
	 * Ownerships *
	 **************/

	public void buildOwnership(String loginName, String role, String accessType)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting ownership: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; loginName=" + loginName
					+ "; role=" + role
					+ "; accessType=" + accessType);
			// Ownership rows are keyed by class and version only and do not read the property
			// name, so they do not depend on any open property.
			_ins.insertOwnership(_ctx.getClassName(), _ctx.getClassVersion(), loginName, role, accessType);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of " + loginName
					+ "'s " + role + " role: " + e.getMessage());
		}
	}

	public void endBuildOwnership() {
	}

	/*************
	 * Interface: *
	 *************/

	public void buildInterface() throws FesaMetamodelException {
	}

	public void endBuildInterface() {
	}

	/****************
	 * Properties: *
	 ****************/

	public void buildProperty(String name,
			int order, 
			String scope,
			String type,
			String subtype,
			boolean isReadable,
			boolean isWritable,
			boolean isAlarm,
			String description)
			throws FesaMetamodelException {
		try {
			// Set before logging and inserting, so the property stays current for the IO items and
			// actions that follow, even if this insert throws.
			_ctx.setPropertyName(name);
			_logger.debug("Inserting property: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name
					+ "; scope=" + scope
					+ "; type=" + type
					+ "; subtype=" + subtype
					+ "; isAlarm=" + isAlarm
					+ "; description=" + description);
			// order, isReadable and isWritable are inserted but are not part of the debug line
			// above.
			_ins.insertProperty(_ctx.getClassName(), _ctx.getClassVersion(), name, order, scope, type, subtype,
					isReadable, isWritable, isAlarm, description);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the property "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildProperty() {
		// Once cleared, any IO item or action built before the next buildProperty is passed a null
		// property name.
		_ctx.setPropertyName(null);
	}
	
	/*************
	 * IO Items: *
	 *************/

	public void buildIoItem(String name,
			String clazz, 
			int order,
			String multiplexingCriterion, 
			String fieldName,
			String fesaIoType,
			String primitiveDataType, 
			String customDataType,
			String constDim1, 
			String constDim2, 
			int literalDim1,
			int literalDim2,
			String min,
			String max,
			String minField,
			String maxField)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting io item: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; propertyName=" + _ctx.getPropertyName()
					+ "; name=" + name
					+ "; clazz=" + clazz
					+ "; order=" + order
					+ "; multiplexingCriterion=" + multiplexingCriterion
					+ "; fieldName=" + fieldName
					+ "; fesaIoType=" + fesaIoType
					+ "; primitiveDataType=" + primitiveDataType
					+ "; customDataType=" + customDataType
					+ "; constDim1=" + constDim1
					+ "; constDim2=" + constDim2
					+ "; literalDim1=" + literalDim1
					+ "; literalDim2=" + literalDim2
					+ "; min=" + min
					+ "; max=" + max 
					+ "; minField=" + minField
					+ "; maxField=" + maxField);
			// The property comes from the context, not a parameter, so the IO item belongs to the
			// last buildProperty not yet closed by endBuildProperty.
			_ins.insertIoItem(_ctx.getClassName(), _ctx.getClassVersion(), _ctx.getPropertyName(), name,
					clazz, order, multiplexingCriterion, fieldName, fesaIoType, primitiveDataType,
					customDataType, constDim1, constDim2, literalDim1, literalDim2, min,
					max, minField, maxField);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the IO item "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildIoItem() {
	}
	
	/*********************
	 * Property Actions: *
	 *********************/

	public void buildAction(String getSetType, 
			boolean isDefault, 
			String serverActionNameRef,
			boolean isPartialSettingAllowed)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting action: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; propertyName=" + _ctx.getPropertyName()
					+ "; getSetType=" + getSetType
					+ "; isDefault=" + isDefault
					+ "; serverActionNameRef=" + serverActionNameRef
					+ "; isPartialSettingAllowed=" + isPartialSettingAllowed);
			// Like IO items, actions take their property from the context; the error message reads
			// it too, so it prints "null" when no property is open.
			_ins.insertAction(_ctx.getClassName(), _ctx.getClassVersion(), _ctx.getPropertyName(), getSetType,
					isDefault, serverActionNameRef, isPartialSettingAllowed);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the "
					+ getSetType + " action for the property " + _ctx.getPropertyName() + ": "
					+ e.getMessage());
		}
	}

	/**
	 * Nothing to release; the property name stays set until endBuildProperty.
	 */
	public void endBuildAction() throws FesaMetamodelException {
		
	}

	/********************************
	 * Custom (Derived) Data Types: *
	 ********************************/

	public void buildCustomTypes() throws FesaMetamodelException {
	}

	public void endBuildCustomTypes() {
	}

	public void buildCustomType(String name, String underlyingFesaType, String valueDataType,
			String value) throws FesaMetamodelException {
		try {
			_logger.debug("Inserting data type: className=" + _ctx.getClassName() 
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name
					+ "; underlyingFesaType=" + underlyingFesaType
					+ "; valueDataType=" + valueDataType
					+ "; value=" + value);
			// Custom types are keyed by class and version only, regardless of any open property.
			_ins.insertDataType(_ctx.getClassName(), _ctx.getClassVersion(), name, underlyingFesaType,
					valueDataType, value);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the custom type "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildCustomType() {
	}

	public void buildCustomTypeEnum(String name, String symbol, Integer value)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting enum data type: className=" + _ctx.getClassName() 
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name
					+ "; symbol=" + symbol
					+ "; value=" + value);
			// value is forwarded as is, including null, which the debug line then prints as
			// "null".
			_ins.insertDataTypeEnum(_ctx.getClassName(), _ctx.getClassVersion(), name, symbol, value);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the enum custom type "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildCustomTypeEnum() {
	}

	/*****************
	 * Custom Event: *
	 *****************/

	public void buildEvents() throws FesaMetamodelException {
	}

	public void endBuildEvents() {
	}

	public void buildCustomEventSource(String name) throws FesaMetamodelException {
		try {
			_logger.debug("Inserting custom event source: className=" + _ctx.getClassName() 
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name);
			// Event sources are keyed by class, version and name only.
			_ins.insertCustomEventSource(_ctx.getClassName(), _ctx.getClassVersion(), name);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the custom event source "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildCustomEventSource() {
	}

	public void buildLogicalEvent(String name, String type, String customEventSourceName)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting logical event: className=" + _ctx.getClassName() 
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name
					+ "; type=" + type
					+ "; customEventSourceName=" + customEventSourceName);
			// Events and groups share one inserter method and are told apart by the boolean, false
			// here for a single event, which also carries its custom event source name.
			_ins.insertLogicalEventOrGroup(_ctx.getClassName(), _ctx.getClassVersion(), name, false, type, customEventSourceName);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the logical event "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildLogicalEvent() {
	}

	public void buildLogicalEventGroup(String name, String type)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting logical event group: className=" + _ctx.getClassName() 
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name
					+ "; type=" + type);
			// true marks a group; groups have no custom event source, so null takes its place.
			_ins.insertLogicalEventOrGroup(_ctx.getClassName(), _ctx.getClassVersion(), name, true, type, null);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the logical event group "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildLogicalEventGroup() {
	}

	/**********
	 * Data: *
	 **********/

	public void buildData() throws FesaMetamodelException {
	}

	public void endBuildData() {
	}

	public void buildField(String scope,
			String type, 
			String name,
			String multiplexingCriterion,
			String persistency,
			String fesaIoType,
			String primitiveDataType,
			String customDataType,
			String logicalEventGroup,
			String constDim1,
			String constDim2, 
			int literalDim1,
			int literalDim2,
			String defaultValue,
			String description)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting field: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; scope=" + scope
					+ "; type=" + type
					+ "; name=" + name
					+ "; multiplexingCriterion=" + multiplexingCriterion
					+ "; persistency=" + persistency
					+ "; fesaIoType=" + fesaIoType
					+ "; primitiveDataType=" + primitiveDataType
					+ "; customDataType=" + customDataType
					+ "; constDim1=" + constDim1
					+ "; logicalEventGroup=" + logicalEventGroup
					+ "; constDim2=" + constDim2
					+ "; literalDim1=" + literalDim1
					+ "; literalDim2=" + literalDim2
					+ "; defaultValue=" + defaultValue
					+ "; description=" + description);
			// The debug line logs logicalEventGroup between constDim1 and constDim2, but the
			// inserter receives it before both dimensions, so the log order is not the argument
			// order. Fields are keyed by class and version only.
			_ins.insertField(_ctx.getClassName(), _ctx.getClassVersion(), scope, type, name, multiplexingCriterion,
					persistency, fesaIoType, primitiveDataType, customDataType,
					logicalEventGroup, constDim1, constDim2, literalDim1, literalDim2, defaultValue, description);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the field "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildField() {
	}

	/********************
	 * Timing Domains: *
	 ********************/

	public void buildTargetTimingDomains() throws FesaMetamodelException {
	}

	public void endBuildTargetTimingDomains() {
	}

	public void buildTargetTimingDomain(String name, int order)
			throws FesaMetamodelException {
		try {
			_logger.debug("Inserting timing domain: className=" + _ctx.getClassName()
					+ "; classVersion=" + _ctx.getClassVersion()
					+ "; name=" + name);
			// order is inserted but not shown in the debug line above.
			_ins.insertTimingDomain(_ctx.getClassName(), _ctx.getClassVersion(), name, order);
		} catch (MetamodelDBMSException e) {
			throw new FesaMetamodelException("When building database representation of the timing domain "
					+ name + ": " + e.getMessage());
		}
	}

	public void endBuildTargetTimingDomain() {
	}
	
}
