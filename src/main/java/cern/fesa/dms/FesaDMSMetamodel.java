/*
 * Stores, retrieves, checks and walks FESA class designs, which are XML documents keyed by class
 * name and version in the fesa_metamodel table. A save parses the XML, reads the name and version
 * from the document, validates it against the metamodel XSD, checks the current user's role rows,
 * writes the raw text as a CLOB, shreds the document structure into tables through a metamodel
 * visitor, and finally promotes every FEC instance of that class version. Read paths list class
 * names and versions filtered by role, then rebuild DOM documents from the stored CLOBs. The
 * public methods that take a Connection leave commit, rollback and closing to the caller, while
 * the overloads without one open their own connection, commit on success and roll back in a
 * finally block. The private do* methods and main form a command-line front end whose fatal errors
 * end the JVM through errorExit.
 */
package cern.fesa.dms;

import cern.fesa.dms.config.DMSConfig;
import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.metamodel.dbms.MetamodelDBMSBuilder;
import cern.fesa.dms.metamodel.xml.FesaMetamodel;
import cern.fesa.dms.metamodel.xml.FesaMetamodelException;
import cern.fesa.dms.metamodel.xml.FesaMetamodelReader;
import cern.fesa.dms.metamodel.xml.FesaMetamodelVisitor;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.TransformerException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLError;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.schemavalidator.XSDValidator;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Collection of methods for saving, restoring and visiting
 * Class Designs in database.
 */
public class FesaDMSMetamodel {
    /** metamodel XSD file name (e.g. "FESA_metamodel.xsd") */
    private static final String FESA_METAMODEL_XSD_FILE = "FESA_metamodel.xsd";

    /** metamodel XSD location below the configured FESA XML root */
    private static final String FESA_METAMODEL_XSD_URL = DMSConfig
            .getFesaXMLroot()
            + "/" + FESA_METAMODEL_XSD_FILE;

    /**
     * Used for an info line on each validation and for an error line when a selectType is out of
     * range.
     */
    private static Logger _logger = Logger.getLogger(FesaDMSMetamodel.class);

    /**
     * Saves the given class design in the database.
     * 
     * @param doc
     * @throws FesaDMSException
     */
    public static void save(XMLDocument doc) throws FesaDMSException {
        // Opens its own connection and owns the whole transaction, unlike save(Connection,
        // String), which neither commits nor rolls back.
        Connection conn = null;
        try {
            conn = FesaDBMSToolkit.getConnection(true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The document is printed back to text so that the shared save path can parse it again
            // from a String; os.toString() decodes with the platform charset, which matches the
            // xml.getBytes() encoding used when the text is parsed again.
            doc.print(os);
            String xml = os.toString();
            save(conn, xml);
            // Reached only when parsing, validation, the role check, the CLOB write, shredding and
            // promotion have all succeeded.
            conn.commit(); // don't commit if overloaded with conn argument

        } catch (IOException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    // After a commit this rollback has nothing to undo. On any failure it discards
                    // the partial inserts and updates, including those from a FesaDMSException
                    // that this method does not catch.
                    conn.rollback(); // don't rollback if overloaded with conn
                    // argument
                }
            } catch (SQLException e) {
            }
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    /**
     * Same transaction handling as save(XMLDocument), but the XML text is read straight from the
     * file.
     */
    public static void save(File xmlFile) throws FesaDMSException {
        Connection conn = null;
        try {
            conn = FesaDBMSToolkit.getConnection(true);
            // The bytes are decoded with the platform default charset, so a file written in
            // another encoding may reach the parser altered.
            String xml = new String(FesaXMLToolkit.getBytesFromFile(xmlFile));
            save(conn, xml);
            conn.commit(); // don't commit if overloaded with conn argument

        } catch (IOException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.rollback(); // don't rollback if overloaded with conn
                    // argument
                }
            } catch (SQLException e) {
            }
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    /**
     * The caller owns conn and its transaction: nothing here commits, rolls back or closes it. The
     * steps run in a fixed order, so an invalid document or a user without rights is rejected
     * before anything is written.
     */
    public static void save(Connection conn, String xml)
            throws FesaDMSException {
        CLOB xmlClob = null;

        try {
            // Parse the file and build the document.
            DOMParser domParser = new DOMParser();
            // The text is encoded with the platform charset so that the DOM parser reads a byte
            // stream.
            ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
            domParser.parse(is);
            XMLDocument doc = domParser.getDocument();
            // The name and version come from the document itself, so a design can only be saved
            // under the identity it declares; an unparsable version becomes -1 here.
            String className = getClassName(doc);
            int version = getClassVersion(doc);

            // Validate the contents of the document against the schema.
            validate(doc, FESA_METAMODEL_XSD_URL);

            // A user passes if they are creator or full-access editor of this class version, or if
            // no design with this name and version is stored yet.
            if (!userCanSaveDesign(conn, FesaDBMSToolkit.getUserAccountName(),
                    className, version)) {
                throw new FesaDMSException("User " + FesaDBMSToolkit
                        .getUserAccountName()
                        + " has no rights to save design of " + className + "/"
                        + version + ".");
            }

            // Write raw XML into a database:
            xmlClob = FesaDBMSToolkit.getCLOB(conn, xml);
            // Insert is tried first; on a duplicate key it returns false and the existing row's
            // content is overwritten instead, giving insert-or-replace.
            if (!insertXML(conn, className, version, xmlClob)) {
                updateXML(conn, className, version, xmlClob);
            }

            // Store document structure in database:
            shred(conn, doc);

            // Update devices and rt-fecs:
            promoteInstances(conn, className, version, doc);

        } catch (FileNotFoundException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (IOException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (XMLParseException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (SAXException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            try {
                // The temporary CLOB is freed whether or not the save succeeded; a failure to free
                // it is ignored so that it cannot hide the original exception.
                if (xmlClob != null)
                    xmlClob.freeTemporary();
            } catch (SQLException e) {
            }
        }
    }

    /**
     * The errors below are only printed, never rethrown. The finally block rolls back whatever
     * shred managed to write when it failed partway, so only a whole shred is committed.
     */
    private static void shred(XMLDocument doc) throws FesaDMSException {
        Connection conn = null;

        try {
            // This connection comes from the no-argument getConnection, unlike every other method
            // here, which passes true.
            conn = FesaDBMSToolkit.getConnection();
            shred(conn, doc);
            conn.commit(); // don't commit if overloaded with conn
            // argument
        } catch (SQLException e) {
            System.err.println("**ERROR** " + e.getMessage());
        } catch (FesaDMSException e) {
            System.err.println("**ERROR** " + e.getMessage());
        } finally {
            if (conn != null) {
                try {
                    // After the commit there is nothing left to undo.
                    conn.rollback();
                } catch (SQLException e) {
                    System.err.println("**ERROR** " + e.getMessage());
                }

                FesaDBMSToolkit.closeConnection(conn);
            }
        }
    }

    /**
     * The document is wrapped in a FesaMetamodel and read into a MetamodelDBMSBuilder, which
     * writes through conn; metamodel errors are rewrapped so that callers deal with a single
     * exception type.
     */
    private static void shred(Connection conn, XMLDocument doc)
            throws FesaDMSException {
        try {
            FesaMetamodel metamodel = new FesaMetamodel(doc);
            FesaMetamodelReader reader = new FesaMetamodelReader();
            MetamodelDBMSBuilder builder = new MetamodelDBMSBuilder(conn);
            reader.read(builder, metamodel);

        } catch (FesaMetamodelException e) {
            throw new FesaDMSException(e);
        }
    }

    /**
     * @param selectType
     *            : 0 means all 1 means those created by current user 2 means
     *            those that current user still can modify 3 means those that
     *            current user can modify runtime part of
     * @return all device class names
     */
    public static List getDeviceClasses(int selectType)
            throws FesaDMSException {
        // Filters by the current account name, which is compared case-insensitively against
        // login_name in cases 1 to 3.
        String currentUser = FesaDBMSToolkit.getUserAccountName();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            ArrayList result = new ArrayList();
            conn = FesaDBMSToolkit.getConnection(true);
            // Case 1 keeps creator rows only, case 2 adds full-access editors, and case 3 adds
            // every editor. For example, a user who is a read-only editor of one class sees it
            // under 3 but not under 2.
            switch (selectType) {
            case 0:
                stmt = conn
                        .prepareStatement("select distinct classname from fesa_classversions order by classname");
                break;
            case 1:
                stmt = conn
                        .prepareStatement("select distinct classname from fesa_role_v where role = 'creator' and lower(login_name) = lower(?) order by classname");
                stmt.setString(1, currentUser);
                break;
            case 2:
                stmt = conn
                        .prepareStatement("select distinct classname from fesa_role_v where (role = 'creator' or (role = 'editor' and access_type = 'full-access')) and lower(login_name) = lower(?) order by classname");
                stmt.setString(1, currentUser);
                break;
            case 3:
                stmt = conn
                        .prepareStatement("select distinct classname from fesa_role_v where (role = 'creator' or role = 'editor') and lower(login_name) = lower(?) order by classname");
                stmt.setString(1, currentUser);
                break;
            // Any value outside 0..3 is logged and rejected before a query runs.
            default:
                String msg = "FesaDMSMetamodel#getDeviceClasses(int selectType): do not know what to filter by!";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }
            // The ResultSet is not closed on its own; closing the statement in the finally block
            // closes it under JDBC rules.
            ResultSet rset = stmt.executeQuery();
            while (rset.next())
                result.add(rset.getString(1));

            return result;
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(stmt);
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    public static List getDeviceClasses() throws FesaDMSException {
        return getDeviceClasses(0); // 0 means get all
    }

    /**
     * @param selectType
     *            : 0 means all 1 means those created by current user 2 means
     *            those that current user still can modify 3 means those that
     *            current user can modify runtime part of
     * @return all versions of the given class
     */
    public static List getClassVersions(String className, int selectType)
            throws FesaDMSException {
        // Same role filtering as getDeviceClasses, narrowed to one class name; class names are
        // matched exactly, while logins are matched case-insensitively.
        String currentUser = FesaDBMSToolkit.getUserAccountName();
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            ArrayList result = new ArrayList();
            conn = FesaDBMSToolkit.getConnection(true);
            // Same selectType meaning as getDeviceClasses.
            switch (selectType) {
            case 0:
                stmt = conn
                        .prepareStatement("select distinct version from fesa_classversions where classname = ? order by version");
                stmt.setString(1, className);
                break;
            case 1:
                stmt = conn
                        .prepareStatement("select distinct version from fesa_role_v where classname = ? and role = 'creator' and lower(login_name) = lower(?) order by version");
                stmt.setString(1, className);
                stmt.setString(2, currentUser);
                break;
            case 2:
                stmt = conn
                        .prepareStatement("select distinct version from fesa_role_v where classname = ? and (role = 'creator' or (role = 'editor' and access_type = 'full-access')) and lower(login_name) = lower(?) order by version");
                stmt.setString(1, className);
                stmt.setString(2, currentUser);
                break;
            case 3:
                stmt = conn
                        .prepareStatement("select distinct version from fesa_role_v where classname = ? and (role = 'creator' or role = 'editor') and lower(login_name) = lower(?) order by version");
                stmt.setString(1, className);
                stmt.setString(2, currentUser);
                break;
            default:
                String msg = "FesaDMSMetamodel#getClassVersions(String className, int selectType): do not know what to filter by!";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }
            ResultSet rset = stmt.executeQuery();
            while (rset.next())
                result.add(new Integer(rset.getInt(1)));

            return result;
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(stmt);
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    public static List getClassVersions(String className)
            throws FesaDMSException {
        return getClassVersions(className, 0); // 0 means get all
    }

    /**
     * Opens a connection only for this one read and closes it in finally. No commit or rollback is
     * needed because the read does not change anything.
     */
    public static XMLDocument restore(String className, int classVersion)
            throws FesaDMSException {
        Connection conn = null;

        try {
            conn = FesaDBMSToolkit.getConnection(true);
            return restore(conn, className, classVersion);
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closeConnection(conn);
        }
    }

    /**
     * Returns null both when no row matches and when the row's content column is null, so callers
     * cannot tell these two cases apart. conn is left open for the caller.
     */
    public static XMLDocument restore(Connection conn, String className,
            int classVersion) throws FesaDMSException {
        PreparedStatement stmt = null;

        try {
            stmt = conn
                    .prepareStatement("select content from fesa_metamodel where classname = ? and version = ?");
            stmt.setString(1, className);
            stmt.setInt(2, classVersion);
            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                // The cast needs the Oracle JDBC driver's ResultSet; with another driver it throws
                // ClassCastException.
                CLOB content = ((OracleResultSet) rset).getCLOB(1);
                XMLDocument doc = null;
                if (content != null) {
                    DOMParser domParser = new DOMParser();
                    // CLOB offsets start at 1, so this reads the whole value. The (int) cast
                    // limits a document to Integer.MAX_VALUE characters.
                    StringReader reader = new StringReader(content
                            .getSubString(1, (int) content.length()));
                    domParser.parse(new InputSource(reader));
                    doc = domParser.getDocument();
                }

                return doc;
            } else {
                return null;
            }

        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (IOException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (SAXException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(stmt);
        }
    }

    /**
     * A schema is built from the XSD at metamodelUri and the document is checked against it; when
     * there are errors, all messages are joined into one FesaDMSException, one per line.
     */
    public static void validate(XMLDocument doc, String metamodelUri)
            throws FesaDMSException {
        if (doc == null)
            throw new FesaDMSException("Trying to validate null metamodel document.");

        try {
            _logger.info("Validating the design agains the schema at "
                    + metamodelUri);
            // Create the XSDValidator.
            XSDValidator validator = new XSDValidator();

            // Set up the XSD Schema object and hand it to the validator.
            XSDBuilder xsdBuilder = new XSDBuilder();
            // metamodelUri must be an absolute URL; otherwise a MalformedURLException becomes a
            // "Wrong URL" error.
            URL xsdURL = new URL(metamodelUri);

            // The Oracle validator may throw a NullPointerException here;
            // it is caught below and validateWorkaround is used instead.
            XMLSchema schema = xsdBuilder.build(xsdURL);

            validator.setSchema(schema);
            // Validate the document against the schema.
            validator.validate(doc);

            // Collect the validation errors.
            XMLError error = validator.getError();
            error.getListTrees();

            // Zero messages means the document is valid and the method returns normally; no result
            // value is returned.
            int errnum = error.getNumMessages();
            if (errnum > 0) {
                StringBuffer s = new StringBuffer("Document is invalid:\n");
                for (int i = 0; i < errnum; i++) {
                    s.append(error.formatErrorMesg(i) + "\n");
                }

                throw new FesaDMSException(s.toString());
            }
        } catch (NullPointerException e) {
            // The document is validated a second time by another route; if that route passes,
            // validate returns as if it had passed itself.
            validateWorkaround(doc, metamodelUri);
        } catch (XSDException e) {
            throw new FesaDMSException("Invalid or non-existent XSD file: "
                    + e.getMessage());
        } catch (MalformedURLException e) {
            throw new FesaDMSException("Wrong URL: " + e.getMessage());
        } catch (IOException e) {
            throw new FesaDMSException("Can't open: " + e.getMessage());
        } catch (SAXException e) {
            throw new FesaDMSException("SAX exception: " + e.getMessage());
        }
    }

    /**
     * The schema is attached to the document itself and its validateDocument() result code is
     * checked, instead of going through XSDValidator.
     */
    public static void validateWorkaround(XMLDocument doc, String metamodelUri)
            throws FesaDMSException {
        try {
            // Set up the XSD Schema object and hand it to the document.
            XSDBuilder xsdBuilder = new XSDBuilder();
            URL xsdURL = new URL(metamodelUri);
            XMLSchema schema = xsdBuilder.build(xsdURL);
            doc.setSchema(schema);
            int result = doc.validateDocument();
            // Any result code other than VAL_TRUE is treated as invalid.
            if (result != XMLDocument.VAL_TRUE) {
                // validateDocument() only yields a result code (VAL_TRUE when the
                // document is valid), so no detailed message is available.
                throw new FesaDMSException(
                        "Document invalid, but a bug in Oracle XSDValidator does not let us know why!");
            }
        } catch (XSDException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (MalformedURLException e) {
            throw new FesaDMSException(e.getMessage());
        }
    }

    /**
     * Takes the name attribute of the first equipment-model/information element found anywhere in
     * the document; an XPath error gives null.
     */
    private static String getClassName(XMLDocument doc) {
        try {
            return doc.valueOf("//equipment-model/information/@name");
        } catch (XSLException e) {
            return null;
        }
    }

    /**
     * The version attribute is parsed with the locale's NumberFormat and truncated: "3" gives 3
     * and "2.7" gives 2 in a locale whose decimal separator is a dot. Text that does not start
     * with a number gives -1.
     */
    private static int getClassVersion(XMLDocument doc) {
        try {
            return NumberFormat.getInstance().parse(
                    doc.valueOf("//equipment-model/information/@version"))
                    .intValue();
        } catch (ParseException e) {
            return -1;
        } catch (XSLException e) {
            return -1;
        }
    }

    /**
     * @returns true if insert succeeded, false if the class design already
     *          exists in the database
     * @throws FesaDMSException
     */
    private static boolean insertXML(Connection conn, String className,
            int classVersion, CLOB xmlClob) throws FesaDMSException {
        // A normal insert returns true. Error code 1, the Oracle unique-constraint violation on
        // (classname, version), returns false. Every other SQL error is rethrown.
        PreparedStatement pstmt = null;

        try {
            String query = "INSERT INTO fesa_metamodel (classname, version, content) "
                    + "VALUES (?, ?, ?) ";
            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, className);
            pstmt.setInt(2, classVersion);
            pstmt.setObject(3, xmlClob);

            pstmt.executeUpdate();

            return true;
        } catch (SQLException e) { // Unique constraint violated;
            // Only this error code counts as "already exists"; comparing messages would break on
            // localized driver texts.
            if (e.getErrorCode() == 1) {
                return false;
            } else {
                throw new FesaDMSException(e.getMessage());
            }
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Overwrites the content of the existing row. The number of rows changed is not checked, so a
     * missing row is not reported as an error.
     */
    private static void updateXML(Connection conn, String className,
            int classVersion, CLOB xmlClob) throws FesaDMSException {
        PreparedStatement pstmt = null;

        try {
            String query = "update fesa_metamodel set content = ? where classname = ? and version = ? ";
            pstmt = conn.prepareStatement(query);
            pstmt.setObject(1, xmlClob);
            pstmt.setString(2, className);
            pstmt.setInt(3, classVersion);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }

    /**
     * Counts this user's creator or full-access editor rows for the exact class and version; the
     * login is compared case-insensitively.
     */
    private static boolean userCanSaveDesign(Connection conn, String userName,
            String className, int version) throws FesaDMSException {
        PreparedStatement stmt = null;

        try {
            stmt = conn
                    .prepareStatement("select count(1) from fesa_role_v "
                            + "where lower(login_name) = lower(?) "
                            + "and classname = ? "
                            + "and version = ? "
                            + "and (role = 'creator' or (role = 'editor' and access_type = 'full-access')) ");

            stmt.setString(1, userName);
            stmt.setString(2, className);
            stmt.setInt(3, version);
            ResultSet rset = stmt.executeQuery();
            int recsFound = 0;

            if (rset.next())
                recsFound = rset.getInt(1);

            // With no matching role rows the user may still save, but only when restore finds no
            // document. For example, a first save of a new class version is allowed, while a
            // stranger's save over an existing version is refused.
            if (recsFound == 0) {
                // Class design not present in the database, any user can create
                // it.
                if (restore(conn, className, version) == null)
                    recsFound = 1;
            }

            // count(1) always returns one row, so recsFound is either the count or the 1 set
            // above.
            return recsFound > 0;
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(stmt);
        }
    }

    /**
     * Each FEC that has an instance of this class version is promoted against the new design on
     * the same connection as the save, one FEC after another in list order.
     */
    private static void promoteInstances(Connection conn, String className,
            int classVersion, XMLDocument metamodel) throws FesaDMSException {
        ListIterator fecsIter = FesaDMSInstantiation.getFECNames(className,
                classVersion).listIterator();
        while (fecsIter.hasNext()) {
            String fecName = (String) fecsIter.next();
            FesaDMSPromote.promote(conn, fecName, className, classVersion,
                    metamodel);
        }
    }

    /**
     * Builds each FEC's instance schema from the given design and validates that FEC's stored
     * instance against it. It returns false at the first invalid instance, and true when all are
     * valid or when there are none.
     */
    private static boolean revalidateInstances(Connection conn,
            String className, int classVersion, XMLDocument metamodel)
            throws FesaDMSException {
        try {
            ListIterator fecsIter = FesaDMSInstantiation.getFECNames(
                    className, classVersion).listIterator();
            while (fecsIter.hasNext()) {
                String fecName = (String) fecsIter.next();
                InputStream is = FesaDMSInstantiation
                        .getSchema(fecName, metamodel);
                XSDBuilder xsdBuilder = new XSDBuilder();
                XMLSchema schema = xsdBuilder.build(is, null);
                XMLDocument instance = FesaDMSInstantiation.restore(fecName,
                        className, classVersion);
                instance.setSchema(schema);
                // The loop stops at the first failure, so FECs later in the list are not checked.
                if (instance.validateDocument() != XMLDocument.VAL_TRUE)
                    return false;
            }

            return true;
        } catch (XSDException e) {
            throw new FesaDMSException(
                    "Failed to build instance XML Schema: " + e.getMessage());
        }
    }

    /**
     * error processing
     * 
     * @param e
     */
    private static void errorExit(Exception e) {
        // Command-line fatal path: prints the message and stack trace, then ends the JVM with
        // status 1, so code after a call never runs.
        System.out.println(e.getMessage());
        System.out.println("Stack trace:");
        e.printStackTrace();
        System.exit(1);
    }

    /**
     * Parses the file to a DOM first, so malformed XML fails here before any connection is opened.
     */
    private static void doSave(String xmlDocumentPath) {
        try {
            // Parse the file and build the document.
            DOMParser domParser = new DOMParser();
            domParser.parse(new FileInputStream(xmlDocumentPath));
            XMLDocument doc = domParser.getDocument();
            // save(XMLDocument) prints this DOM back to text and parses it again before
            // validating.
            save(doc);
            System.out.println("Successfully saved metamodel from file "
                    + xmlDocumentPath);
        } catch (SAXException e) {
            errorExit(e);
        } catch (FileNotFoundException e) {
            errorExit(e);
        } catch (IOException e) {
            errorExit(e);
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * Only parses the file and checks it against the schema at metamodelUri; the database is not
     * touched.
     */
    private static void doValidate(String xmlDocumentPath,
            String metamodelUri) {
        try {
            // Parse the file and build the document.
            DOMParser domParser = new DOMParser();
            domParser.parse(new FileInputStream(xmlDocumentPath));
            XMLDocument doc = domParser.getDocument();
            validate(doc, metamodelUri);
            System.out.println("Finished validating file " + xmlDocumentPath);
        } catch (FesaDMSException e) {
            errorExit(e);
        } catch (FileNotFoundException e) {
            errorExit(e);
        } catch (IOException e) {
            errorExit(e);
        } catch (SAXException e) {
            errorExit(e);
        }
    }

    /**
     * A failure on one stored version is printed and the loop moves on; only a failure to list
     * classes or versions ends the run.
     */
    private static void doValidateAll(String metamodelUri) {
        try {
            long start = System.currentTimeMillis();
            ListIterator namesIter = getDeviceClasses().listIterator();
            while (namesIter.hasNext()) {
                String className = (String) namesIter.next();
                ListIterator versionsIter = getClassVersions(className)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    int classVersion = ((Integer) versionsIter.next())
                            .intValue();
                    XMLDocument doc = null;
                    // The class/version label and its VALID or ERROR result are printed on one
                    // stderr line.
                    try {
                        System.err.print(className + "/" + classVersion + ": ");
                        doc = restore(className, classVersion);
                        if (doc != null) {
                            validate(doc, metamodelUri);
                            System.err.println("VALID");
                        } else {
                            System.err.println("**ERROR** empty metamodel document");
                        }
                    } catch (FesaDMSException e) {
                        System.err.println("**ERROR** " + e.getMessage());
                        doc = null;
                    }
                }
            }

            // Elapsed milliseconds are divided by 1000 as doubles, so 2500 ms prints "2.5 secs.".
            System.out.println("Execution time: "
                    + new Double(((double) System.currentTimeMillis() - start) / 1000)
                            .toString() + " secs.");
        } catch (FesaDMSException e) {
            System.err.println("**ERROR** " + e.getMessage());
        }
    }

    /**
     * Each stored version is restored, validated against the default metamodel XSD and shredded on
     * its own.
     */
    private static void doShredAll() {
        try {
            long start = System.currentTimeMillis();
            ListIterator namesIter = getDeviceClasses().listIterator();
            while (namesIter.hasNext()) {
                String className = (String) namesIter.next();
                ListIterator versionsIter = getClassVersions(className)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    int classVersion = ((Integer) versionsIter.next())
                            .intValue();
                    XMLDocument doc = null;
                    try {
                        System.err.println("Shredding " + className + "/"
                                + classVersion + ": ");
                        doc = restore(className, classVersion);
                        if (doc != null) {
                            validate(doc, FESA_METAMODEL_XSD_URL);
                            // shred(XMLDocument) opens, commits and closes its own connection, so
                            // each version is committed separately and a failing version does not
                            // undo earlier ones.
                            shred(doc);
                        } else {
                            System.err.println("**ERROR** empty metamodel document");
                        }
                    } catch (FesaDMSException e) {
                        System.err.println("**ERROR** " + e.getMessage());
                        doc = null;
                    }
                }
            }
            System.out.println("Execution time: "
                    + new Double(((double) System.currentTimeMillis() - start) / 1000)
                            .toString() + " secs.");
        } catch (FesaDMSException e) {
            System.err.println("**ERROR** " + e.getMessage());
        }
    }

    /**
     * Runs one XPath expression over every stored design and prints a match count for each design
     * that has at least one match.
     */
    private static void doSearchAll(String xpath) {
        System.out.println("Searching metamodels for " + xpath);

        try {
            long start = System.currentTimeMillis();
            ListIterator namesIter = getDeviceClasses().listIterator();
            while (namesIter.hasNext()) {
                String className = (String) namesIter.next();
                ListIterator versionsIter = getClassVersions(className)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    int classVersion = ((Integer) versionsIter.next())
                            .intValue();
                    XMLDocument doc = null;
                    try {
                        doc = restore(className, classVersion);
                        if (doc != null) {
                            // A syntax error in xpath raises TransformerException, which is caught
                            // outside both loops and ends the whole search at the first design
                            // searched.
                            NodeList nodes = XPathAPI.selectNodeList(doc, xpath);
                            if (nodes.getLength() > 0)
                                System.out.println(className + "/"
                                        + classVersion + ": "
                                        + nodes.getLength() + " occurrences");
                        }
                    } catch (FesaDMSException e) {
                        System.err.println("**ERROR** " + className + "/"
                                + classVersion + ": " + e.getMessage());
                        doc = null;
                    } catch (NullPointerException e) {
                        System.err.println("**ERROR** " + className + "/"
                                + classVersion + ": NullPointerException "
                                + e.getMessage());
                        doc = null;
                    }
                }
            }
            System.out.println("Execution time: "
                    + new Double(((double) System.currentTimeMillis() - start) / 1000)
                            .toString() + " secs.");
        } catch (FesaDMSException e) {
            // Errors from listing classes or versions end the search here; errors for a single
            // design were already handled inside the loop.
            System.err.println("**ERROR** " + e.getMessage());
        } catch (TransformerException e) {
            System.err.println("**ERROR** " + e.getMessage());
        }
    }

    /**
     * Writes the stored design to a file, or exits with status 1 when no such class version is
     * stored.
     */
    private static void doRestore(String className, int classVersion,
            String xmlDocumentPath) {
        try {
            XMLDocument doc = restore(className, classVersion);
            if (doc != null) {
                // FileOutputStream replaces any existing file at this path.
                FileOutputStream out = new FileOutputStream(xmlDocumentPath);
                doc.print(out);
                out.close();
                System.out
                        .println("Successfully restored metamodel, wrote to file "
                                + xmlDocumentPath);
            } else {
                String msg = "Document not found.";
                errorExit(new FesaDMSException(msg));
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        } catch (FileNotFoundException e) {
            errorExit(e);
        } catch (IOException e) {
            errorExit(e);
        }
    }

    /**
     * Restores, validates and shreds one stored design on a single connection that is committed
     * only after shredding succeeds.
     */
    private static void doShred(String className, int classVersion) {
        XMLDocument doc = null;
        Connection conn = null;

        try {
            System.out.println("Restoring metamodel for " + className + "/"
                    + classVersion);
            doc = restore(className, classVersion);
            if (doc == null) {
                System.out.println("Document not found.");
            } else {
                System.out.println("Validating metamodel");
                validate(doc, FESA_METAMODEL_XSD_URL);

                System.out.println("Shredding the metamodel into database");
                // The connection is opened only after validation, so an invalid design never
                // reaches the database.
                conn = FesaDBMSToolkit.getConnection(true);
                shred(conn, doc);
                conn.commit();
                System.out.println("Done for " + className + "/" + classVersion);
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        } catch (SQLException e) {
            errorExit(e);
        } finally {
            // Rolls back uncommitted work on failure. After a successful commit the rollback has
            // nothing to undo.
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e) {
                errorExit(e);
            }

            try {
                FesaDBMSToolkit.closeConnection(conn);
            } catch (Exception e) {
                errorExit(e);
            }
        }
    }

    /**
     * Lists class/version pairs, applying the same selectType filter to the class list and to the
     * versions of each class.
     */
    private static void doList(int selectType) {
        try {
            ListIterator namesIter = getDeviceClasses(selectType).listIterator();
            while (namesIter.hasNext()) {
                String name = (String) namesIter.next();
                // Filtering the versions as well means that a user who is creator of only version
                // 2 of a class is shown that version and not the others.
                ListIterator versionsIter = getClassVersions(name, selectType)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    System.out.println(name + "/"
                            + ((Integer) versionsIter.next()).toString());
                }
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * Prints "class,version,schema" for each stored design, where schema is the first listed FESA
     * schema version that the design validates against.
     */
    private static void doInfo() {
        // The order matters: the first schema that validates wins, so newer versions are tried
        // first.
        String[] supportedFESAVersions = { "2.9", "2.8", "2.7", "2.6" };

        try {
            ListIterator namesIter = getDeviceClasses().listIterator();
            while (namesIter.hasNext()) {
                String className = (String) namesIter.next();
                ListIterator versionsIter = getClassVersions(className)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    int classVersion = ((Integer) versionsIter.next())
                            .intValue();
                    XMLDocument doc = restore(className, classVersion);
                    if (doc != null) {
                        int i = 0;
                        boolean valid = false;

                        // Try the supported schema versions until one validates.
                        while (!valid && i < supportedFESAVersions.length) {
                            // The URL is built as prefix + version + suffix + "/" + XSD file name,
                            // so each entry points to a separate schema tree.
                            try {
                                String xsdURL = DMSConfig
                                        .getFesaXMLrootPrefix()
                                        + supportedFESAVersions[i]
                                        + DMSConfig.getFesaXMLrootSuffix()
                                        + "/" + FESA_METAMODEL_XSD_FILE;
                                validate(doc, xsdURL);
                                valid = true;
                            } catch (FesaDMSException e) {
                                i++;
                            }
                        }

                        // For a design valid only against "2.7", attempts 0 and 1 fail and i stops
                        // at 2, printing "2.7". When none pass, i ends at 4, valid is false, and
                        // the array is not indexed.
                        System.out
                                .println(className
                                        + ","
                                        + classVersion
                                        + ","
                                        + (valid ? supportedFESAVersions[i]
                                                : "INVALID"));
                    }
                }
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * Restores every stored version of every class in turn and hands each one, wrapped in a
     * FesaMetamodel, to the visitor. A FesaDMSException ends the JVM instead of returning to the
     * caller.
     */
    public static void visitAllMetamodels(FesaMetamodelVisitor v) {
        try {
            ListIterator classNamesIter = getDeviceClasses().listIterator();
            while (classNamesIter.hasNext()) {
                String className = (String) classNamesIter.next();
                ListIterator versionsIter = getClassVersions(className)
                        .listIterator();
                while (versionsIter.hasNext()) {
                    int classVersion = ((Integer) versionsIter.next())
                            .intValue();
                    XMLDocument doc = restore(className, classVersion);
                    FesaMetamodel metamodel = new FesaMetamodel(doc);
                    // The visitor is called once per design, in class-name order and then version
                    // order, as sorted by the listing queries.
                    metamodel.accept(v);
                }
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * The first line goes to stderr and the argument lines to stdout; the method always exits with
     * status 1.
     */
    private static void usage() {
        System.err
                .println("Usage: java FesaDMSMetamodel [save|restore|shred|validate|validate_all|list] ARGS...");
        System.out.println("ARGS[save]: <metamodel-xml-in-file>");
        System.out
                .println("ARGS[restore]: <class-name> <class-version> <metamodel-xml-out-file>");
        System.out.println("ARGS[shred]: <class-name> <class-version>");
        System.out.println("ARGS[shred_all]: no arguments");
        System.out.println("ARGS[validate]: <metamodel-xml-in-file>");
        System.out.println("ARGS[validate_all]: <metamodel-xml-schema-uri>");
        System.out.println("ARGS[list]: no arguments");
        System.out.println("ARGS[info]: no arguments");
        System.exit(1);
    }

    /**
     * Fixed single run: restores class version 1 of one named class, validates it, shreds it on
     * its own connection, commits, and prints the elapsed time.
     */
    public static void main__(String[] args) {
        try {
            long start = System.currentTimeMillis();

            String className = "PlcDataTest";
            int classVersion = 1;
            XMLDocument doc = null;
            try {
                System.out.println("restoring metamodel for " + className + "/"
                        + classVersion);
                doc = restore(className, classVersion);
                if (doc != null) {
                    System.out.println("validating metamodel");
                    validate(doc, FESA_METAMODEL_XSD_URL);
                } else {
                    System.err.println("error: empty metamodel document");
                }
            } catch (FesaDMSException e) {
                System.err.println("error: " + e.getMessage());
                doc = null;
            }

            // Shredding only runs when restore found a document and it passed validation;
            // otherwise doc has been left null.
            if (doc != null) {
                System.out.println("shredding the metamodel into database");
                Connection conn = null;
                try {
                    conn = FesaDBMSToolkit.getConnection(true);
                    shred(conn, doc);
                    conn.commit();
                } catch (SQLException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                } finally {
                    try {
                        if (conn != null)
                            conn.rollback();
                    } catch (SQLException e) {
                    }
                    FesaDBMSToolkit.closeConnection(conn);
                }

                System.out.println("done for " + className + "/" + classVersion);
            }

            System.out.println("Execution time: "
                    + new Double(((double) System.currentTimeMillis() - start) / 1000)
                            .toString() + " secs.");
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * Dispatches on the first argument. An unrecognised command falls through all branches and
     * returns without output or an error status.
     */
    public static void main(String[] args) {
        // usage() exits the JVM, so args[0] below is only read when at least one argument exists.
        if (args.length < 1)
            usage();
        if (args[0].equals("save")) {
            if (args.length < 2)
                usage();
            else
                doSave(args[1]);
        } else if (args[0].equals("restore")) {
            if (args.length < 4)
                usage();
            else
                try {
                    // The class version is parsed with the locale's NumberFormat and truncated to
                    // an int; for example, "3" gives 3.
                    doRestore(
                            args[1],
                            NumberFormat.getInstance().parse(args[2])
                                    .intValue(), args[3]);
                } catch (ParseException e) {
                    System.out.println("Class version must be an integer.");
                    usage();
                }
        } else if (args[0].equals("shred")) {
            if (args.length < 3)
                usage();
            else
                try {
                    doShred(args[1], NumberFormat.getInstance()
                            .parse(args[2]).intValue());
                } catch (ParseException e) {
                    System.out.println("Class version must be an integer.");
                    usage();
                }
        } else if (args[0].equals("validate")) {
            if (args.length < 2)
                usage();
            else
                doValidate(args[1], FESA_METAMODEL_XSD_URL);
        } else if (args[0].equals("validate_all")) {
            if (args.length < 2)
                usage();
            else
                doValidateAll(args[1]);
        } else if (args[0].equals("shred_all")) {
            // Needs no arguments: every stored design is validated against the default metamodel
            // XSD.
            doShredAll();
        } else if (args[0].equals("search_all")) {
            if (args.length < 2)
                usage();
            else
                doSearchAll(args[1]);
        } else if (args[0].equals("list") || args[0].equals("list_all_classes")) {
            // "list" and "list_all_classes" are aliases for selectType 0, which lists every class
            // and version with no role filter.
            doList(0);
        } else if (args[0].equals("list_classes_created_by_current_user")) {
            doList(1);
        } else if (args[0]
                .equals("list_classes_with_design_modifiable_by_current_user")) {
            doList(2);
        } else if (args[0]
                .equals("list_classes_with_runtime_modifiable_by_current_user")) {
            doList(3);
        } else if (args[0].equals("info")) {
            // Needs no arguments; prints one CSV line for each stored design.
            doInfo();
        }
    }

}
