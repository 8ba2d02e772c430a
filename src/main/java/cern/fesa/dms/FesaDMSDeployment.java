/*
 * Reads and writes the per-FEC deployment records of FESA device classes held in the
 * fesa_deployment table, exchanges them as FEC-fesa-configuration XML documents, and also runs as
 * a command-line tool. Each database operation opens its own connection from FesaDBMSToolkit and
 * closes it in a finally block, so no connection or statement is shared between public calls. save
 * stages each child element of the document in fesa_deployment_tmp through insertToTmp, then
 * syncTmpWithPerm deletes, updates and inserts permanent rows before the commit; restore reads
 * those rows back in seqno order into a new document. getSchema turns the class and version list
 * from fesa_metamodel into XML and runs it through an XSLT stylesheet, and main maps each
 * subcommand to a do* helper that ends through errorExit on a caught failure.
 */
package cern.fesa.dms;

import cern.fesa.dms.config.DMSConfig;
import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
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

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the Java counterpart for the FESA DMS Deployment package. It offers functionality
 * for accessing FESA deployment data, i.e. manipulating FESA configuration
 * data with respect to Front-End Computers (FEC).
 * 
 */
public class FesaDMSDeployment {
	// Defined deployment options.
	public static final String DEPLOYMENT_OPTION_SINGLE_PROCESS = "single-process";
	public static final String DEPLOYMENT_OPTION_SEPARATE_SERVER_SPLIT = "separate-server-split";
	public static final String DEPLOYMENT_OPTION_SHARED_SERVER_SPLIT = "shared-server-split";
	public static final String DEPLOYMENT_OPTION_SHARED_SERVER_UNSPLIT = "shared-server-unsplit";
	public static final String DEPLOYMENT_OPTION_SHARED_SERVER_INTERFACE = "shared-server-interface";
	public static final String DEPLOYMENT_OPTION_SEPARATE_SERVER_INTERFACE = "separate-server-interface";
        
	// Defined startup options.
	public static final String STARTUP_AUTOMATIC = "automatic";
	public static final String STARTUP_MANUAL = "manual";
	
	/**
	 * Read-only property containing the full name of the FESA DMS Deployment
	 * specific XSL document containing a stylesheet to transform the data
	 */
        private static final String FESA_FEC_CONFIGURATION_XSLT=
            DMSConfig.getFesaXMLroot() + "/FESA_FEC_configuration.xslt";
        
	/**
	 * Builds and returns a schema document for this package in XML format.
	 * It should be saved and used prior to creating a valid deployment XML document.
         * @return XML Schema for valid FESA deployment data
         * @throws FesaDMSException
	 */
	public static InputStream getSchema() throws FesaDMSException {
            // Build document by querying all device classes
            Connection conn = null;
            try {
                conn = FesaDBMSToolkit.getConnection();
                // The builder groups versions under their class, e.g. rows (A,1),(A,2),(B,1)
                // become one device-class A with two version children and one device-class B, and
                // that document is what the stylesheet transforms.
                XMLDocument doc = getAllDeviceClasses_(conn);

                // Prepare transformation
                URL xsltURL = new URL(FESA_FEC_CONFIGURATION_XSLT);
                TransformerFactory tFactory = TransformerFactory.newInstance();
                Transformer transformer = tFactory.newTransformer(
                        new StreamSource(xsltURL.openStream()));

                // Transform and output the result
                DOMSource domSource = new DOMSource(doc);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole transformed result is buffered in memory and handed back as a fresh
                // stream, so the caller can read it after the connection has been closed in
                // finally.
                transformer.transform(domSource, new StreamResult(baos));

                return new ByteArrayInputStream(baos.toByteArray());
            } catch (MalformedURLException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (IOException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (TransformerConfigurationException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (TransformerException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	/**
	 * A method to return an example of a valid FESA deployment document. 
	 * This document can be used to start creating a new valid deployment document.
         * @return Example of a valid FESA deployment document
         * @throws FesaDMSException
	 */
	public static InputStream getExampleValidDocument() throws FesaDMSException {

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The document is assembled as raw text: an XML declaration, then a
                // FEC-fesa-configuration root with the example FEC name aFEC, an empty schema
                // location and the framework version from DMSConfig, and no class elements inside
                // it.
                baos.write(new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").getBytes());

                baos.write(new String("<FEC-fesa-configuration xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
                                "xsi:noNamespaceSchemaLocation=\"\" " + 
                                "fec-name=\"aFEC\" fwk-version=\"" + DMSConfig.getFesaVersion() + "\">\n").getBytes());
                baos.write(new String("</FEC-fesa-configuration>\n").getBytes());

                return new ByteArrayInputStream(baos.toByteArray());
            } catch (IOException e) {
                throw new FesaDMSException(e.getMessage());
            }
	}
        
        /**
         * Saves the deployment data
         * @param doc Deployment configuration
         * @throws FesaDMSException
         */
	public static void save(XMLDocument doc) throws FesaDMSException {
            Connection conn = null;

            try {
                conn = FesaDBMSToolkit.getConnection();

                // The FEC name comes from the root's fec-name attribute; a missing attribute gives
                // a null node and hence a null name, which is rejected below together with the
                // empty string before any row is staged.
                Node fecNameNode = doc.selectSingleNode("/FEC-fesa-configuration/@fec-name");
                String fecName = fecNameNode == null ? null : fecNameNode.getNodeValue();
                // Every child element of the root is taken whatever its tag name; only its name,
                // version, deployment-option and startup attributes are read, so the element's own
                // tag is not stored.
                NodeList nodeList = doc.selectNodes("/FEC-fesa-configuration/*");

                // extract & insert FEC specific data - seqno taken from the node index
                if (fecName == null || fecName.length() == 0) {
                    throw new FesaDMSException("Empty FEC name");
                }

                // The loop index becomes seqno, so document order is what restore later
                // reproduces: the third child element is stored with seqno 2.
                int i;
                for (i = 0; i < nodeList.getLength(); i++) {
                    XMLElement item = (XMLElement) nodeList.item(i);
                    // version goes through the default locale's NumberFormat, so in an English
                    // locale "3" gives 3, "3.7" is cut to 3 by intValue, and an absent attribute,
                    // which DOM returns as an empty string, fails with ParseException, rethrown as
                    // FesaDMSException.
                    insertToTmp(
                            conn,
                            fecName,
                            i,
                            item.getAttribute("name"),
                            NumberFormat.getInstance().parse(item.getAttribute("version")).intValue(),
                            item.getAttribute("deployment-option"),
                            item.getAttribute("startup"));
                }

                // Staged rows are reconciled with the permanent table only after all of them are
                // inserted, so a failure on any element stops the save before fesa_deployment is
                // touched.
                syncTmpWithPerm(conn, fecName);

                // The commit makes staging and sync one unit of work; nothing earlier in this
                // method commits.
                conn.commit();
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (ParseException e) {
		throw new FesaDMSException(e.getMessage());
            } catch (XSLException e) {
		throw new FesaDMSException(e.getMessage());
            } finally {
                // The rollback runs on every exit: after a successful commit there is nothing left
                // to undo, while on an exception it discards the staged rows and any partial
                // delete or merge, provided the connection does not auto-commit. Errors from
                // rollback itself are swallowed so the original exception and the close still go
                // through.
                try {
                    if (conn != null) {
                        conn.rollback();
                    }
                } catch (SQLException e) {
                }
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	/**
	 * Retrieves the deployment data of the specified FEC and
	 * returns it as an xml configuration document.
         * @param fecName Name of the FEC
         * @return Deployment data for the given FEC
         * @throws FesaDMSException
	 */
	public static XMLDocument restore(String fecName) throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            try {
                conn = FesaDBMSToolkit.getConnection();
                // Ordering by seqno, the element position stored by save, rebuilds the classes in
                // the order they were saved.
                stmt = conn.prepareStatement("select fecname, classname, version, deployment_option, startup from fesa_deployment where fecname = ? order by seqno");
                stmt.setString(1, fecName);
                ResultSet rset = stmt.executeQuery();

                // The root gets the same attributes as the example document, including the current
                // framework version from DMSConfig rather than anything stored with the rows.
                XMLDocument doc = new XMLDocument();
                doc.setVersion("1.0");
                doc.setEncoding("UTF-8");
                Element root = doc.createElement("FEC-fesa-configuration");
                root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                root.setAttribute("xsi:noNamespaceSchemaLocation","");
                root.setAttribute("fec-name", fecName);
                root.setAttribute("fwk-version", DMSConfig.getFesaVersion());
                doc.appendChild(root);

                // No matching row leaves a document holding only the root element; an unknown FEC
                // name is not reported as an error here.
                while (rset.next()) {
                    // Each class element is named after the class and repeats it in the name
                    // attribute; a class name that is not a legal XML name makes createElement
                    // throw a DOMException, which is not among the caught exceptions.
                    Element equipmentClass = doc.createElement(rset.getString(2));
                    equipmentClass.setAttribute("name", rset.getString(2));
                    // The version column is read as int and written back as its decimal string,
                    // the form save parses again.
                    equipmentClass.setAttribute("version", new Integer(rset.getInt(3)).toString());
                    equipmentClass.setAttribute("deployment-option", rset.getString(4));
                    equipmentClass.setAttribute("startup", rset.getString(5));
                    root.appendChild(equipmentClass);
                }

                // The caller gets the document returned by FesaXMLToolkit.cloneReparse, not the
                // one assembled above; its failures surface as FesaDMSException.
                doc = FesaXMLToolkit.cloneReparse(doc);
                return doc;
            } catch (FesaXMLException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	

	/**
	 * Retrieves the list of FEC names that have a deployment record.
         * @return List of FEC names
         * @throws FesaDMSException
	 */
	public static List getFECNames() throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            // The list is created before the try, so an empty table yields an empty list rather
            // than null.
            List result = new ArrayList();

            try {
                conn = FesaDBMSToolkit.getConnection();
                // distinct with order by gives each FEC that has at least one deployment row
                // exactly once, sorted by name.
                stmt = conn.prepareStatement("select distinct fecname from fesa_deployment order by fecname");
                ResultSet rset = stmt.executeQuery();

                while(rset.next()) {
                    result.add(rset.getString(1));
                }

                return result;
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	/**
	 * Retrieves the list of valid FEC names available from the COMPUTERS table.
         * @return List of FEC names
         * @throws FesaDMSException
	 */
	public static List getValidFECNames() throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            List result = new ArrayList();

            try {
                conn = FesaDBMSToolkit.getConnection();
                // Candidates come from the computers table, not from deployment data, limited to
                // rows whose comptype is 'DSC'; no ordering is requested, so the order is whatever
                // the database returns.
                stmt = conn.prepareStatement("select compname from computers where comptype = 'DSC'");
                ResultSet rset = stmt.executeQuery();

                while(rset.next()) {
                    result.add(rset.getString(1));
                }

                return result;
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
        
	/**
	 * Retrieve the list of FECs in which the specified class and version is deployed.
         * @param className Class name
         * @param classVersion Class version
	 * @return List of FEC names
         * @throws FesaDMSException
	 */
	public static List getFECNames(String className, int classVersion) throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            List result = new ArrayList();

            try {
                conn = FesaDBMSToolkit.getConnection();
                // Matches class name and exact version together, so a FEC running another version
                // of the same class is not listed.
                stmt = conn.prepareStatement("select distinct fecname from fesa_deployment where classname = ? and version = ? order by fecname");
                stmt.setString(1, className);
                stmt.setInt(2, classVersion);
                ResultSet rset = stmt.executeQuery();

                while(rset.next()) {
                    result.add(rset.getString(1));
                }

                return result;
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	/**
	 * Retrieves the DeploymentOption for the specified FEC, Class and Version.
         * @param fecName Name of the FEC
         * @param className Class name
         * @param classVersion Class version
	 * @return Deployment option
         * @throws FesaDMSException
	 */
	public static String getDeploymentOption(String fecName, String className, int classVersion) throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            try {
                conn = FesaDBMSToolkit.getConnection();
                // The query has no order by; if several rows match, the value of whichever row the
                // database returns first is used.
                stmt = conn.prepareStatement("select deployment_option from fesa_deployment where fecname = ? and classname = ? and version = ? ");
                stmt.setString(1, fecName);
                stmt.setString(2, className);
                stmt.setInt(3, classVersion);
                ResultSet rset = stmt.executeQuery();

                // A missing combination yields null rather than an exception, so callers must test
                // for null.
                if(rset.next()) {
                    return rset.getString(1);
                }
                else {
                    return null;
                }
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	/**
	 * Retrieve the startup for the specified FEC, Class and Version.
         * @param fecName Name of the FEC
         * @param className Class name
         * @param classVersion Class version
	 * @return Startup option
         * @throws FesaDMSException
	 */
	public static String getStartup(String fecName, String className, int classVersion) throws FesaDMSException {
            Connection conn = null;
            PreparedStatement stmt = null;

            try {
                conn = FesaDBMSToolkit.getConnection();
                // Same lookup as getDeploymentOption but on the startup column; the same first-row
                // and null rules apply.
                stmt = conn.prepareStatement("select startup from fesa_deployment where fecname = ? and classname = ? and version = ? ");
                stmt.setString(1, fecName);
                stmt.setString(2, className);
                stmt.setInt(3, classVersion);
                ResultSet rset = stmt.executeQuery();

                if(rset.next()) {
                    return rset.getString(1);
                }
                else {
                    return null;
                }
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(stmt);
                FesaDBMSToolkit.closeConnection(conn);
            }
	}
	
	
	/*
	 * utility methods
	 */
        private static XMLDocument getAllDeviceClasses(Connection conn) throws FesaDMSException {
            // The XML is built inside Oracle with the SQL/XML functions XMLElement and XMLAgg: one
            // device-class element per distinct class name, each holding a version child per
            // fesa_metamodel row of that class, all under one fesa-metamodel root, returned as a
            // CLOB column named XML.
            final String query = "SELECT XMLElement(\"fesa-metamodel\","
                    + "\n"
                    + "\tXMLAgg("
                    + "\n"
                    + "\t\tXMLELEMENT(NAME \"device-class\", XMLAttributes(t.classname as \"name\"),"
                    + "\n"
                    + "      \t\t(SELECT"
                    + "\n"
                    + "        \t\tXMLAGG(XMLELEMENT(NAME \"version\", v.version))"
                    + "\n"
                    + "      \t\t\tFROM fesa_metamodel v"
                    + "\n"
                    + "      \t\t\tWHERE t.classname = v.classname"
                    + "\n"
                    + "      \t\t)"
                    + "\n"
                    + "  \t\t)"
                    + "\n"
                    + " \t)"
                    + "\n"
                    + ").getCLOBVal() as XML "
                    + "\n"
                    + "FROM (select distinct classname from fesa_metamodel order by classname) t";
            PreparedStatement pstmt = null;

            try {
                pstmt = conn.prepareStatement(query);

                ResultSet rset = pstmt.executeQuery();

                // The aggregate query yields one row; if none comes back, an empty XMLDocument
                // without a root element is returned.
                if (rset.next()) {
                    CLOB content = ((OracleResultSet) rset).getCLOB(1);

                    DOMParser domParser = new DOMParser();
                    // The whole CLOB is read into a String, its length cast to int, before the
                    // Oracle DOM parser parses it.
                    StringReader reader = new StringReader(content.getSubString(1, (int) content.length()));
                    domParser.parse(new InputSource(reader));
                    XMLDocument doc = domParser.getDocument();
                    doc.setVersion("1.0");
                    doc.setEncoding("UTF-8");

                    Element root = doc.getDocumentElement();
                    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                    // Unlike getAllDeviceClasses_, this version points the schema location at the
                    // XSD under the FESA XML root.
                    root.setAttribute("xsi:noNamespaceSchemaLocation", DMSConfig.getFesaXMLroot() + "/FESA_FEC_configuration.xsd");

                    return doc;
                } else {
                    return new XMLDocument();
                }
            } catch (SAXException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } catch (IOException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(pstmt);
            }
        }

    /**
     * Builds the same fesa-metamodel shape as getAllDeviceClasses, but in Java: it walks the rows,
     * writes the XML text itself, then parses that text into an XMLDocument.
     */
    private static XMLDocument getAllDeviceClasses_(Connection conn) throws FesaDMSException {
        // Sorting by classname then version keeps the rows of one class adjacent, which the
        // grouping loop relies on; rows of one class that were not adjacent would open two
        // device-class elements.
        final String query = "select classname, version from fesa_metamodel order by classname, version";
        PreparedStatement pstmt = null;

        try {
            pstmt = conn.prepareStatement(query);

            ResultSet rset = pstmt.executeQuery();

            StringBuffer xml = new StringBuffer("<fesa-metamodel>");

            // currClassName starts empty, meaning no device-class element is open yet, so the
            // first row opens one without closing anything.
            String currClassName = "";
            while (rset.next()) {
                String className = rset.getString(1);
                int version = rset.getInt(2);

                // A change of class name, compared ignoring case, closes the open element and
                // opens a new one; rows (A,1),(A,2),(B,1) give device-class A with versions 1 and
                // 2, then a closing tag, then device-class B with version 1.
                if (!className.equalsIgnoreCase(currClassName)) {
                    if (!currClassName.equalsIgnoreCase("")) {
                        xml.append("</device-class>");
                    }
                    // The class name is inserted without escaping, so a name containing a double
                    // quote, < or & makes the parse below fail with SAXException, rethrown as
                    // FesaDMSException.
                    xml.append("<device-class name=\"" + className + "\">");
                    currClassName = className;
                }

                xml.append("<version>" + version + "</version>");
            }

            // Closes the last open class; with no rows nothing was opened and the result is an
            // empty fesa-metamodel element.
            if (!currClassName.equalsIgnoreCase("")) {
                xml.append("</device-class>");
            }
            xml.append("</fesa-metamodel>");

            DOMParser domParser = new DOMParser();
            StringReader reader = new StringReader(xml.toString());
            domParser.parse(new InputSource(reader));
            XMLDocument doc = domParser.getDocument();
            doc.setVersion("1.0");
            doc.setEncoding("UTF-8");

            Element root = doc.getDocumentElement();
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xsi:noNamespaceSchemaLocation", "");

            return doc;
        } catch (SAXException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (IOException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            // Only the statement is closed here; the connection belongs to the caller, which
            // closes it.
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
		
    /**
     * One MERGE covering both steps: staged rows are matched to permanent rows by FEC and class
     * name, matched rows get seqno, version, deployment option and startup overwritten, and
     * unmatched ones are inserted.
     */
    private static void mergeTmpWithPerm(Connection conn) throws FesaDMSException {
        PreparedStatement pstmt = null;

        try {
            String query = 
                 "MERGE INTO fesa_deployment t "
                +"USING (SELECT * FROM fesa_deployment_tmp ) x ON" 
                +"(t.fecname= x.fecname AND t.classname = x.classname) "
                +"WHEN matched THEN "
                +"   UPDATE "
                +"  SET t.seqno           = x.seqno            , "
                +"    t.version           = x.version          , "
                +"    t.deployment_option = x.deployment_option, "
                +"    t.startup           = x.startup "
                +"WHEN NOT matched THEN "
                +"   INSERT "
                +"    ( "
                +"      t.fecname          , "
                +"      t.seqno            , "
                +"      t.classname        , "
                +"      t.version          , "
                +"      t.deployment_option, "
                +"      t.startup "
                +"    ) "
                +"    VALUES "
                +"    ( "
                +"      x.fecname          , "
                +"      x.seqno            , "
                +"      x.classname        , "
                +"      x.version          , "
                +"      x.deployment_option, "
                +"      x.startup "
                +"    )";
                
            pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
	
    /**
     * Update half of the merge: a permanent row with the same FEC and class name as a staged row
     * takes the staged seqno, version, deployment option and startup, so changing a class's
     * version replaces its row instead of adding a second one.
     */
    private static void mergeUpdateTmpWithPerm(Connection conn) throws FesaDMSException {
        PreparedStatement pstmt = null;

        try {
            String query = 
                 "MERGE INTO fesa_deployment t "
                +"USING (SELECT * FROM fesa_deployment_tmp ) x ON" 
                +"(t.fecname= x.fecname AND t.classname = x.classname) "
                +"WHEN matched THEN "
                +"   UPDATE "
                +"  SET t.seqno           = x.seqno            , "
                +"    t.version           = x.version          , "
                +"    t.deployment_option = x.deployment_option, "
                +"    t.startup           = x.startup ";
                
            pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
    
    /**
     * Insert half of the merge: staged rows with no permanent row for the same FEC and class name
     * are copied in whole; run after the update step, it adds only classes new to that FEC.
     */
    private static void mergeInsertTmpWithPerm(Connection conn) throws FesaDMSException {
        PreparedStatement pstmt = null;

        try {
            String query = 
                 "MERGE INTO fesa_deployment t "
                +"USING (SELECT * FROM fesa_deployment_tmp ) x ON" 
                +"(t.fecname= x.fecname AND t.classname = x.classname) "
                +"WHEN NOT matched THEN "
                +"   INSERT "
                +"    ( "
                +"      t.fecname          , "
                +"      t.seqno            , "
                +"      t.classname        , "
                +"      t.version          , "
                +"      t.deployment_option, "
                +"      t.startup "
                +"    ) "
                +"    VALUES "
                +"    ( "
                +"      x.fecname          , "
                +"      x.seqno            , "
                +"      x.classname        , "
                +"      x.version          , "
                +"      x.deployment_option, "
                +"      x.startup "
                +"    )";
                
            pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
		
    /**
     * Removes this FEC's permanent rows whose class name no longer appears among the staged rows,
     * i.e. classes dropped from the saved document; the fecname filter leaves other FECs' rows
     * alone.
     */
    private static void deleteObsoleteEntries(Connection conn, String fecName) throws FesaDMSException {
        PreparedStatement pstmt = null;

        try {
            String query =
                 "DELETE FROM fesa_deployment t "
                +"WHERE t.fecname = ? "
                +"AND NOT EXISTS "
                +"  (SELECT 'x' "
                +"    FROM fesa_deployment_tmp x "
               	+"   WHERE t.fecname = x.fecname "
                +"    AND t.classname     = x.classname "
                +" )";

            pstmt = conn.prepareStatement(query);
            pstmt.setString(1, fecName);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // ORA-2292: referential constraint violation
            if (e.getErrorCode() == 2292) {
                throw new FesaDMSException("Can't delete deployment data: child instantiation record(s) found.");
            }
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(pstmt);
        }
    }
	
    /**
     * Stages one class element as a row of fesa_deployment_tmp; all values are bound as
     * parameters, and each call prepares and closes its own statement on the caller's connection.
     */
    private static void insertToTmp(Connection conn, String fecName, int seqno, String className, int classVersion, String deploymentOption, String startup) throws FesaDMSException {
        PreparedStatement pstmt = null;

		try {
                String query = 
                "INSERT INTO fesa_deployment_tmp "+
                    "(fecname, seqno, classname, version, deployment_option, startup) "+
                "VALUES "+
                    "(?, ?, ?, ?, ?, ?) ";

                pstmt = conn.prepareStatement(query);
                pstmt.setString(1, fecName);
                pstmt.setInt(2, seqno);
                pstmt.setString(3, className);
                pstmt.setInt(4, classVersion);
                pstmt.setString(5, deploymentOption);
                pstmt.setString(6, startup);

                pstmt.executeUpdate();
            } catch (SQLException e) {
                throw new FesaDMSException(e.getMessage());
            } finally {
                FesaDBMSToolkit.closePreparedStatement(pstmt);
            }
	}
        
        /**
         * Order matters: obsolete rows are deleted while the staged set is complete, then existing
         * rows are updated, then new ones inserted; a delete blocked by child records raises
         * FesaDMSException before either merge runs.
         */
        private static void syncTmpWithPerm(Connection conn, String fecName) throws FesaDMSException {
            deleteObsoleteEntries(conn, fecName);
            mergeUpdateTmpWithPerm(conn);
            mergeInsertTmpWithPerm(conn);
        }

        /**
         * Writes the string into a temporary CLOB of session duration, opened read-write, closing
         * the writer and the LOB before returning it; exceptions are printed rather than passed to
         * the caller.
         */
        private static CLOB getCLOB(Connection conn, String xmlData) throws SQLException {
            CLOB tempClob = null;
            try {
                tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);
                tempClob.open(CLOB.MODE_READWRITE);
                Writer tempClobWriter = tempClob.setCharacterStream(0L);
                tempClobWriter.write(xmlData);
                tempClobWriter.flush();
                tempClobWriter.close();
                tempClob.close();
            } catch (SQLException sqlexp) {
                tempClob.freeTemporary();
                sqlexp.printStackTrace();
            } catch (Exception exp) {
                tempClob.freeTemporary();
                exp.printStackTrace();
            }

            return tempClob;
        }

    /**
     * Shared failure path of the command-line helpers: message to standard output, stack trace,
     * then JVM exit with status 1, so a helper does not continue after a caught error.
     */
    private static void errorExit(Exception e) {
        System.out.println(e.getMessage());
        e.printStackTrace();
        System.exit(1);
    }

    /**
     * Parses the given file with the Oracle DOM parser and hands the document to save; the success
     * message is printed only after save has committed.
     */
    private static void doSave(String xmlDocumentPath) {
        try {
            DOMParser domParser = new DOMParser();
            domParser.parse(new FileInputStream(xmlDocumentPath));
            XMLDocument doc = domParser.getDocument();
            
            save(doc);
            System.out.println("Successfully saved FEC configuration from file " + xmlDocumentPath);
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

    private static void doGetSchema(String xsdDocumentPath) {
        try {
            // The output file is opened, and so created or truncated, before the schema is
            // requested, so it exists even when getSchema then fails.
            FileOutputStream out = new FileOutputStream(xsdDocumentPath);
            InputStream is = getSchema();
            DOMParser parser = new DOMParser();
            // The schema stream is parsed and printed through XMLDocument.print, so the file holds
            // a reserialized document rather than the transformer's exact bytes.
            parser.parse(is);
            XMLDocument schema = parser.getDocument();

            schema.print(out);
            out.close();
            System.out.println("Successfully generated FEC configuration schema, wrote to file " + xsdDocumentPath);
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

    private static void doCreateExample(String xmlDocumentPath) {
        try {
            // Same flow as doGetSchema, applied to the example document, including opening the
            // output file first.
            FileOutputStream out = new FileOutputStream(xmlDocumentPath);
            InputStream is = getExampleValidDocument();
            DOMParser parser = new DOMParser();
            parser.parse(is);
            XMLDocument example = parser.getDocument();

            example.print(out);
            out.close();
            System.out.println("Successfully generated example FEC configuration XML file, wrote to " + xmlDocumentPath);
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

    private static void doRestore(String fecName, String xmlDocumentPath) {
        try {
            XMLDocument doc = restore(fecName);
            if (doc == null) {
                throw new FesaDMSException("Deployment data not found for FEC " + fecName);
            }
            FileOutputStream out = new FileOutputStream(xmlDocumentPath);
            doc.print(out);
            out.close();
            System.out.println("Successfully restored FEC configuration, wrote to file " + xmlDocumentPath);
        } catch (FesaDMSException e) {
            errorExit(e);
        } catch (FileNotFoundException e) {
            errorExit(e);
        } catch (IOException e) {
            errorExit(e);
        }
    }

    private static void doList() {
        try {
            // Prints one FEC name per line, in the sorted order getFECNames returns.
            ListIterator namesIter = getFECNames().listIterator();
            while (namesIter.hasNext()) {
                String name = (String) namesIter.next();
                System.out.println(name);
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    private static void usage() {
        // The first line goes to standard error and the argument lines to standard output; usage
        // always ends the JVM with status 1.
        System.err.println(
            "Usage: java FesaDMSDeployment [schema|example|save|restore|list] ARGS..."
        );
        System.out.println("ARGS[schema]: <fec-configuration-xsd-out-file>");
        System.out.println("ARGS[example]: <fec-configuration-xml-out-file>");
        System.out.println("ARGS[save]: <fec-configuration-xml-in-file>");
        System.out.println("ARGS[restore]: <fec-name> <fec-configuration-xml-out-file>");
        System.out.println("ARGS[list]: no arguments");
        System.exit(1);
    }

    public static void main(String[] args) {
        // usage exits, so args[0] below is never read from an empty array.
        if (args.length < 1) {
            usage();
        }
        // Subcommands match case-sensitively; schema, example and save need one path, restore
        // needs a FEC name and a path, list ignores further arguments, and anything else prints
        // usage.
        if (args[0].equals("schema")) {
            if (args.length < 2) {
                usage();
            } else {
                doGetSchema(args[1]);
            }
        } else if (args[0].equals("example")) {
            if (args.length < 2) {
                usage();
            } else {
                doCreateExample(args[1]);
            }
        } else if (args[0].equals("save")) {
            if (args.length < 2) {
                usage();
            } else {
                doSave(args[1]);
            }
        } else if (args[0].equals("restore")) {
            if (args.length < 3) {
                usage();
            } else {
                doRestore(args[1], args[2]);
            }
        } else if (args[0].equals("list")) {
            doList();
        } else {
            usage();
        }
    }
}
