/*
 * Writes the metamodel of a device class into relational tables over the one JDBC connection given
 * at construction, one table per method. Each insert method follows the same steps: build the
 * column list and placeholders, bind values by position, log the statement at debug level, require
 * that exactly one row was written, turn any SQLException into a MetamodelDBMSException, and close
 * the statement. Apart from deviceclasses, rows are keyed by class name and version.
 * insertClassVersion first removes any row with the same name and version, so it replaces that
 * version rather than duplicating it. No method here commits, rolls back or closes the connection,
 * so transaction boundaries belong to the caller.
 */
package cern.fesa.dms.metamodel.dbms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import com.javaunderground.jdbc.StatementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/*-- ------------------------------------------------------------------------
 * DML-related section.
 * ------------------------------------------------------------------------ --*/
public class MetamodelDBMSInserter {

    /**
     * Shared by all instances; each method logs the string form of its prepared statement here at
     * debug level before running it.
     */
    private static Logger _logger = Logger.getLogger(MetamodelDBMSInserter.class);

    // Values used by the database for the corresponding columns.

    private String IO_ITEM_CLASS_VALUE;
    /**
     * Set only by initConstants; like the other string fields below, it holds the literal text the
     * database uses for one column value.
     */
    private String IO_ITEM_CLASS_FILTER;
    private String IO_ITEM_CLASS_FIELD_REF;

    private String PROPERTY_TYPE_SIMPLE;
    private String PROPERTY_TYPE_COMPLEX;

    private String FIELD_SCOPE_GLOBAL;
    private String FIELD_SCOPE_DEVICE;

    private String IO_TYPE_SCALAR;
    private String IO_TYPE_ARRAY;
    private String IO_TYPE_CUSTOM;

    /**
     * Called from the constructor, so the fields are set before any insert method runs.
     */
    private void initConstants() {
        IO_ITEM_CLASS_VALUE = "VALUE";
        IO_ITEM_CLASS_FILTER = "FILTER";
        IO_ITEM_CLASS_FIELD_REF = "FIELD_REF";

        PROPERTY_TYPE_SIMPLE = "SIMPLE";
        PROPERTY_TYPE_COMPLEX = "COMPLEX";

        // Unlike the upper-case values above, the scope values are lower-case and hyphenated, and
        // must match the stored text exactly.
        FIELD_SCOPE_GLOBAL = "global-data";
        FIELD_SCOPE_DEVICE = "device-data";

        IO_TYPE_SCALAR = "SCALAR";
        IO_TYPE_ARRAY = "ARRAY";
        IO_TYPE_CUSTOM = "CUSTOM";
    }

    /**
     * Supplied by the caller and used by every statement here; this class never commits, rolls
     * back or closes it.
     */
    private Connection _conn;

    public MetamodelDBMSInserter(Connection conn) {
        initConstants();

        _conn = conn;
    }

    // Inserts a new record in deviceclasses. If exists then nothing happens.
    void insertDeviceClass(String className) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into deviceclasses (classname) values (?)";
            // The statement comes from StatementFactory instead of Connection.prepareStatement,
            // and its toString output is what goes to the debug log.
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            _logger.debug(pstmt.toString());
            // A row count other than one is reported with a fixed message; a single-row insert
            // normally yields 1.
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a device class record.");
            }
        }
        catch (SQLException e) {
            // When the error code is 1 the exception is swallowed and the method returns normally,
            // so calling it again for an existing class name is not an error.
            if (e.getErrorCode() != 1) { // DBMS error 1 means constraint error/duplicate data
                throw new MetamodelDBMSException(e.getMessage());
            }
        }
        finally {
            // pstmt is still null here if getStatement threw, so the close helper gets null in
            // that case.
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Keyed by class name and version, with type, description and framework version stored as
     * given.
     */
    void insertClassVersion(String className, int version, String type, String description, String frameworkVersion) throws MetamodelDBMSException {
        // The delete runs as its own statement before the insert on the same connection; if the
        // insert then fails, whether the old row stays removed depends on how the caller commits.
        deleteClassVersion(className, version);
        PreparedStatement pstmt = null;
        try {
            // The number passed to getQmarks equals the count of listed columns and of bound
            // parameters; changing the column list means changing all three. The same holds in
            // every insert below.
            String dml = "insert into classversions (classname, version, class_type, description, framework_version) values (" + FesaDBMSToolkit.getQmarks(5) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, version);
            pstmt.setString(3, type);
            pstmt.setString(4, description);
            pstmt.setString(5, frameworkVersion);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a class version record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    // Deletes the given version from classversions so that it is not added twice.
    void deleteClassVersion(String className, int version) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "delete from classversions where classname = ? and version = ?";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, version);
            _logger.debug(pstmt.toString());
            pstmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Writes one row into fesa_role linking a login name to a class version with a role and access
     * type.
     */
    void insertOwnership(String className, int classVersion, String loginName, String role, String accessType) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_role (classname, version, login_name, role, access_type) values (" + FesaDBMSToolkit.getQmarks(5) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            // Login names are lower-cased before storage, for example "JSmith" is stored as
            // "jsmith". A null loginName throws NullPointerException here; it is not a
            // SQLException, so it is not turned into a MetamodelDBMSException.
            pstmt.setString(3, loginName.toLowerCase());
            pstmt.setString(4, role);
            pstmt.setString(5, accessType);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert an ownership record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Stores a named data type of a class version with its underlying FESA type and an optional
     * value with that value's own type, all as strings.
     */
    void insertDataType(String className, int classVersion, String dataTypeName, String underlyingFesaType, String valueDataType, String value) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_data_type (classname, version, data_type_name, underlying_fesa_type, value_data_type, value) " +
                    "values (" + FesaDBMSToolkit.getQmarks(6) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, dataTypeName);
            pstmt.setString(4, underlyingFesaType);
            pstmt.setString(5, valueDataType);
            pstmt.setString(6, value);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a data type record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
    
    /**
     * Each call stores one symbol of an enumerated data type; symbols of the same type share
     * className, classVersion and dataTypeName.
     */
    void insertDataTypeEnum(String className, int classVersion, String dataTypeName, String symbol, Integer value) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_data_type_enum (classname, version, data_type_name, enum_symbol, enum_value) " +
                    "values (" + FesaDBMSToolkit.getQmarks(5) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, dataTypeName);
            pstmt.setString(4, symbol);
            // value is an Integer, so null becomes a NUMERIC SQL NULL instead of failing on
            // auto-unboxing; for example symbol "ON" with value 1 stores 1, and with null stores
            // NULL.
            if (value != null) {
                pstmt.setInt(5, value);
            } else {
                pstmt.setNull(5, Types.NUMERIC);
            }
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a data type enum record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Records the name of a custom event source for a class version; logical events can refer to
     * it by name through insertLogicalEventOrGroup.
     */
    void insertCustomEventSource(String className, int classVersion, String name) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            // The tab inside the column list is only whitespace to the SQL parser.
            String dml = "insert into fesa_custom_event_source (classname, version, custom_event_source_name\t" +
                    ") values (" + FesaDBMSToolkit.getQmarks(3) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, name);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a custom event source record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * The same table holds both single logical events and groups, told apart by the is_group
     * column.
     */
    void insertLogicalEventOrGroup(String className, int classVersion, String name, boolean isGroup, String type, String customEventSourceName) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_logical_event_or_group (classname, version, name, is_group, type, custom_event_source_name) " +
                    "values (" + FesaDBMSToolkit.getQmarks(6) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, name);
            // Booleans are stored as the text "YES" or "NO", as in insertAction and
            // insertProperty.
            pstmt.setString(4, isGroup ? "YES" : "NO");
            pstmt.setString(5, type);
            // Passed as given and may be null, which is bound as a SQL NULL via setString.
            pstmt.setString(6, customEventSourceName);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a logical event (group) record " + name + ".");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Seventeen parameters bound in the same order as the column list; each string argument,
     * including a null, is written to its column as given.
     */
    void insertField(String className, int classVersion, String scope, String type, String name, String multiplexingCriterion, String persistency, String fesaIoType, String primitiveDataType, String customDataType, String logicalEventGroup, String constDim1, String constDim2, int literalDim1, int literalDim2, String defaultValue, String description) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_field (classname, version, field_scope, field_type, field_name, multiplexing_criterion, persistency, fesa_io_type, primitive_data_type, custom_data_type, logical_event_group, const_dim1, const_dim2, literal_dim1, literal_dim2, default_value, description) " +
                    "values (" + FesaDBMSToolkit.getQmarks(17) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, scope);
            pstmt.setString(4, type);
            pstmt.setString(5, name);
            pstmt.setString(6, multiplexingCriterion);
            pstmt.setString(7, persistency);
            pstmt.setString(8, fesaIoType);
            pstmt.setString(9, primitiveDataType);
            pstmt.setString(10, customDataType);
            pstmt.setString(11, logicalEventGroup);
            pstmt.setString(12, constDim1);
            pstmt.setString(13, constDim2);
            // Literal dimensions are only stored when positive; 0 or any negative value is written
            // as NULL. For example literalDim1 = 4 and literalDim2 = 0 store 4 and NULL.
            if (literalDim1 > 0) {
                pstmt.setInt(14, literalDim1);
            }
            else {
                pstmt.setNull(14, Types.NUMERIC);
            }
            if (literalDim2 > 0) {
                pstmt.setInt(15, literalDim2);
            }
            else {
                pstmt.setNull(15, Types.NUMERIC);
            }
            pstmt.setString(16, defaultValue);
            pstmt.setString(17, description);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a field record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Stores one IO item of a property, with io_item_order giving its position; dimensions, limits
     * and field references follow the same binding rules as insertField.
     */
    void insertIoItem(String className, int classVersion, String propertyName, String name, String clazz, int ioItemOrder, String multiplexingCriterion, String fieldName, String fesaIoType, String primitiveDataType, String customDataType, String constDim1, String constDim2, int literalDim1, int literalDim2, String min, String max, String minField, String maxField) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_io_item (classname, version, property_name, io_item_name, io_item_class, io_item_order, multiplexing_criterion, field_name, fesa_io_type, primitive_data_type, custom_data_type, const_dim1, const_dim2, literal_dim1, literal_dim2, min_value, max_value, min_field, max_field) " +
                    "values (" + FesaDBMSToolkit.getQmarks(19) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, propertyName);
            pstmt.setString(4, name);
            pstmt.setString(5, clazz);
            pstmt.setInt(6, ioItemOrder);
            pstmt.setString(7, multiplexingCriterion);
            pstmt.setString(8, fieldName);
            pstmt.setString(9, fesaIoType);
            pstmt.setString(10, primitiveDataType);
            pstmt.setString(11, customDataType);
            pstmt.setString(12, constDim1);
            pstmt.setString(13, constDim2);
            // Same rule as in insertField: a dimension of 0 or less becomes NULL, so a scalar item
            // with both dimensions 0 gets NULL in both columns.
            if (literalDim1 > 0) {
                pstmt.setInt(14, literalDim1);
            }
            else {
                pstmt.setNull(14, Types.NUMERIC);
            }
            if (literalDim2 > 0) {
                pstmt.setInt(15, literalDim2);
            }
            else {
                pstmt.setNull(15, Types.NUMERIC);
            }
            // Minimum and maximum values and the names of fields that supply limits are all stored
            // as strings, so any number formatting is left to the caller.
            pstmt.setString(16, min);
            pstmt.setString(17, max);
            pstmt.setString(18, minField);
            pstmt.setString(19, maxField);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert an IO item record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Stores one get or set action of a property, pointing to a server action by name.
     */
    void insertAction(String className, int classVersion, String propertyName, String getSetType, boolean isDefault, String serverActionNameRef, boolean isPartialSettingAllowed) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_property_action (classname, version, property_name, get_set_type, is_default, server_action_name_ref, partial_setting) " +
                    "values (" + FesaDBMSToolkit.getQmarks(7) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, propertyName);
            pstmt.setString(4, getSetType);
            // "YES" or "NO" in is_default.
            pstmt.setString(5, isDefault ? "YES" : "NO");
            pstmt.setString(6, serverActionNameRef);
            // Unlike the other flags, this one is not stored as YES/NO; false writes a VARCHAR
            // NULL.
            if (isPartialSettingAllowed) {
                pstmt.setString(7, "allowed"); // "allowed" in the DB stands for true, NULL otherwise.
            }
            else {
                pstmt.setNull(7, Types.VARCHAR);
            }
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert an action record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Stores a property row; propertyOrder keeps the property's position, and the three access and
     * alarm flags become YES/NO text.
     */
    void insertProperty(String className, int classVersion, String propertyName, int propertyOrder, String propertyScope, String propertyType, String propertySubtype, boolean isReadable, boolean isWritable, boolean isAlarm, String propertyDescription) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_property (classname, version, property_name, property_order, property_scope, property_type, property_subtype, is_readable, is_writable, is_alarm, description) " +
                    "values (" + FesaDBMSToolkit.getQmarks(11) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, propertyName);
            pstmt.setInt(4, propertyOrder);
            pstmt.setString(5, propertyScope);
            pstmt.setString(6, propertyType);
            pstmt.setString(7, propertySubtype);
            // Each flag maps separately, so a read-only alarm property stores "YES", "NO", "YES".
            pstmt.setString(8, isReadable ? "YES" : "NO");
            pstmt.setString(9, isWritable ? "YES" : "NO");
            pstmt.setString(10, isAlarm ? "YES" : "NO");
            pstmt.setString(11, propertyDescription);
            _logger.debug(pstmt.toString());
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a property record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Stores one timing domain name of a class version together with its position,
     * timingDomainOrder.
     */
    void insertTimingDomain(String className, int classVersion, String timingDomainName, int timingDomainOrder) throws MetamodelDBMSException {
        PreparedStatement pstmt = null;
        try {
            String dml = "insert into fesa_timing_domain (classname, version, timing_domain_name, timing_domain_order) " +
                    "values (" + FesaDBMSToolkit.getQmarks(4) + ")";
            pstmt = StatementFactory.getStatement(_conn, dml);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setString(3, timingDomainName);
            pstmt.setInt(4, timingDomainOrder);
            _logger.debug(pstmt.toString());
            // As with the other inserts, an update count other than one raises an exception with a
            // fixed message, and an SQLException is rethrown with only its message.
            if (pstmt.executeUpdate() != 1) {
                throw new MetamodelDBMSException("Unable to insert a timing domain record.");
            }
        }
        catch (SQLException e) {
            throw new MetamodelDBMSException(e.getMessage());
        }
        finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
    
}
