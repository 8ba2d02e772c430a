package cern.fesa.dms;

import cern.fesa.dms.config.DMSConfig;
import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.instantiation.dbms.InstantiationDBMSBuilder;
import cern.fesa.dms.instantiation.xml.FesaInstantiation;
import cern.fesa.dms.instantiation.xml.FesaInstantiationException;
import cern.fesa.dms.instantiation.xml.FesaInstantiationReader;
import cern.fesa.dms.instantiation.xml.FesaInstantiationVisitor;
import cern.fesa.dms.metamodel.xml.FesaMetamodel;
import cern.fesa.dms.metamodel.xml.FesaMetamodelException;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.log4j.Logger;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stores and retrieves instantiation unit XML documents. The format
 * of the documents is defined by an instantiation schema 
 * (which is specific to a device class and version).<br>
 * The schema is generated in the run-time, based  
 * on data obtained from the metamodel, but also on timing domain and
 * alarms definitions, which define all allowed subscriptions in the system. 
 * When an instantiation XML document is saved, it is 
 * validated against the schema, but also shredded into relational 
 * tables. Instantiation schema is not stored in the relational
 * DBMS.
 */
public class FesaDMSInstantiation {

	private final static String FESA_SCHEMA_DEPLOYMENT_TRANSFORM_XSLT = DMSConfig.getFesaXMLroot() + "/FESASchemaDeploymentTransform.xslt"; 
	private final static String FESA_SCHEMA_DEPLOYMENT_TRANSFORM_4_PROMOTE_XSLT = DMSConfig.getFesaXMLroot() + "/FESASchemaDeploymentTransform-promote.xslt";

	private final static String EXAMPLE_INSTANTIATION_UNIT_CREATOR_XSLT = DMSConfig.getFesaXMLroot() + "/ExampleInstantiationUnitCreator.xslt";
	
	// Logging	
	private static Logger _logger = Logger.getLogger(FesaDMSInstantiation.class);
	
	// Init
	static {
		// Forces the Xalan transformer factory for every TransformerFactory.newInstance() call in
		// this JVM, before any schema or example is generated. The XSLTs receive a DOM Document as
		// the TIM-DATA-DOC parameter, so the processor must accept node parameters.
		System.setProperty("javax.xml.transform.TransformerFactory", TransformerFactoryImpl.class.getName());	

	}

	/**
	 * Saves an instantiation unit Xml document into the DBMS as a CLOB, as well as shreds it and inserts the pieces into the appropriate relational tables
	 * @param doc the instantiation Xml document
	 * @param deployDevices if "true", devices will also be deployed. Otherwise, the entity from which the instantiation call comes should take care that the devices are also deployed.
	 * @throws FesaDMSException if XML document is not in the correct form
	 */
	public static void save(java.sql.Connection conn, XMLDocument doc, boolean deployDevices) throws FesaDMSException {
		
		try {
			String fecName = doc.valueOf("//instantiation-unit/FEC-name");
			String className = doc.valueOf("//instantiation-unit/@class");
			String version = doc.valueOf("//instantiation-unit/@version");
			// Restore the metamodel for this device class and version
			XMLDocument metamodel = FesaDMSMetamodel.restore(conn, className, NumberFormat.getInstance().parse(version).intValue());
			if (metamodel == null) {
				throw new FesaDMSException("Metamodel not found for this device instance ("+className+"/"+version+")");
			}
			// Validate the document against this metamodel
			if (!validateDocument(doc, metamodel)) {
				throw new FesaDMSException("Device instance document invalid with respect to instantiation schema for the device class "+className+"/"+version+".");
			}
			// Save the XML document
			int classVersion = NumberFormat.getInstance().parse(version).intValue();
			// The XML is stored before shredding, so a failed shred or deployment is only undone
			// if the caller rolls back.
			save(conn, fecName, className, classVersion, doc);

			// Shred the document into relational stuff
			shred(conn, doc);
			
			// Create the devices (if requested)
			if (deployDevices) {
				// When deployDevices is false, the caller is responsible for deploying the devices
				// later, e.g. through redeploy.
				deployDevices(conn, fecName, className, classVersion, doc);
			}
		} catch (ParseException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (oracle.xml.parser.v2.XSLException e) {
			throw new FesaDMSException(e.getMessage());
		}
	}
	
	/**
	 * Saves an instantiation unit Xml document into the DBMS, but also shreds it and inserts the pieces into the appropriate relational tables
	 * @param doc the instantiation Xml document
	 * @throws FesaDMSException if XML document is not in the correct form
	 */
	public static void save(XMLDocument doc) throws FesaDMSException {
		
		Connection conn = null;
		try {
			conn = FesaDBMSToolkit.getConnection();
			// This overload always deploys devices and owns the transaction: it commits only after
			// saving, shredding and deploying have all succeeded.
			save(conn, doc, true); // ... and deploy devices
			conn.commit();
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			// Rollback always runs, even after a successful commit, where it has nothing to undo.
			// On failure it discards the CLOB row, the shredded rows and the device changes
			// together, so a save is all or nothing.
			try {if (conn != null) conn.rollback();} catch (SQLException e) {}
			FesaDBMSToolkit.closeConnection(conn);
		}
	}
	
	/**
	 * Retrieves the last version of the instantiation unit document for a given deployment and a given device class
	 * @param fecName the name of the node in the fec
	 * @param className the name of the FESA device class
	 * @param classVersion the version of the device class
	 * @return the XML document as restored from DBMS
	 * @throws FesaDMSException if XML document is not in correct form
	 */
	public static XMLDocument restore(String fecName, String className, int classVersion) throws FesaDMSException {

		Connection conn = null;
		try {
			conn = FesaDBMSToolkit.getConnection();
			return restore(conn, fecName, className, classVersion);
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closeConnection(conn);
		}	
	}
	
	/**
	 * Retrieves the last version of the instantiation unit document for a given deployment and a given device class
	 * @param fecName the name of the node in the fec
	 * @param className the name of the FESA device class
	 * @param classVersion the version of the device class
	 * @return the XML document as restored from DBMS
	 * @throws FesaDMSException if XML document is not in correct form
	 */
	public static XMLDocument restore(java.sql.Connection conn, String fecName, String className, int classVersion) throws FesaDMSException {

		PreparedStatement stmt = null;
		
		try {
			String statement = "select content from fesa_instantiation " +
							   "where fecname = ? and classname = ? and version = ?";							   
			stmt = conn.prepareStatement(statement);
			stmt.setString(1, fecName);
			stmt.setString(2, className);
			stmt.setInt(3, classVersion);
			ResultSet rset = stmt.executeQuery();		
			// Only the first matching row is read. The method returns null when no row exists, so
			// callers must check for null.
			if (rset.next()) {
				CLOB content = ((OracleResultSet)rset).getCLOB(1);
				DOMParser parser = new DOMParser();
				// The CLOB length is cast to int, and getSubString is 1-based; content beyond
				// Integer.MAX_VALUE characters cannot be read this way.
				StringReader reader = new StringReader(content.getSubString(1,(int)content.length()));
				parser.parse(new InputSource(reader));
				return parser.getDocument();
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
		return null;
	}

	/**
	 * Deletes the instantiation document as well as the deployed devices; 
	 * on a production installation this should never be done!!!
	 * @param fecName the name of the FEC
	 * @param className the name of the FESA device class
	 * @throws FesaDMSException
	 */
	public static void delete(String fecName, String className) throws FesaDMSException {

		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = FesaDBMSToolkit.getConnection();
			// Devices are deleted before the instantiation rows, and both are committed together.
			// All versions of the class on this FEC are removed, because the delete has no version
			// condition.
			FesaDMSDevices.delete(conn, fecName, className);
			String statement = "delete from fesa_instantiation " +
							   "where fecname = ? and classname = ? ";							   
			stmt = conn.prepareStatement(statement);
			stmt.setString(1, fecName);
			stmt.setString(2, className);
			stmt.executeUpdate();		
			conn.commit();
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(stmt);
			FesaDBMSToolkit.closeConnection(conn);
		}	
	}
	
	/**
	 * Inserts the instantiation server data specified in the document
	 * into relational tables.
	 * @param doc the instantiation document.
	 * @throws FesaDMSException
	 */
	private static void shred(java.sql.Connection conn, XMLDocument doc) throws FesaDMSException {
		
		try {
			FesaInstantiation inst = new FesaInstantiation(doc);
			FesaInstantiationReader reader = new FesaInstantiationReader();
			InstantiationDBMSBuilder builder = new InstantiationDBMSBuilder(conn);
			reader.read(builder, inst);
		} catch (FesaInstantiationException e) {
			throw new FesaDMSException(e);
		}
	}
	
	/**
	 * Regenerates the devices corresponding to a given instantiation unit document.
	 * @param conn The connection to the DBMS.
	 * @param doc The instantiation XML document.
	 * @throws FesaDMSException
	 */
	public static void redeploy(java.sql.Connection conn, XMLDocument doc) throws FesaDMSException {
		try {
			String fecName = doc.valueOf("//instantiation-unit/FEC-name");
			String className = doc.valueOf("//instantiation-unit/@class");
			String version = doc.valueOf("//instantiation-unit/@version");
			// Restore the metamodel for this device class and version
			XMLDocument metamodel = FesaDMSMetamodel.restore(conn, className, NumberFormat.getInstance().parse(version).intValue());
			if (metamodel == null) {
				throw new FesaDMSException("Metamodel not found for this device instance ("+className+"/"+version+")");
			}
			// Validate the document against this metamodel
			if (!validateDocument(doc, metamodel)) {
				throw new FesaDMSException("Device instance document invalid with respect to instantiation schema for the device class "+className+"/"+version+".");
			}

			// Create the devices
			int classVersion = NumberFormat.getInstance().parse(version).intValue();
			deployDevices(conn, fecName, className, classVersion, doc);
		} catch (ParseException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (oracle.xml.parser.v2.XSLException e) {
			throw new FesaDMSException(e.getMessage());
		}
	}
	
	/**
	 * Generates a InstantiationUnit XML Schema XSD.
	 * @param fecName the name of the fec
	 * @param metamodelDoc the metamodel document
	 * @return an input stream of the XSD document
	 * @throws FesaDMSException
	 */
	public static InputStream getSchema(String fecName, XMLDocument metamodelDoc) throws FesaDMSException {
		_logger.info("Generating an instantiation schema. Using the XSLT "+FESA_SCHEMA_DEPLOYMENT_TRANSFORM_XSLT);
		java.net.URL xsltURL;
		try {
			xsltURL = new java.net.URL(FESA_SCHEMA_DEPLOYMENT_TRANSFORM_XSLT);
		} catch (java.net.MalformedURLException e) {
			throw new FesaDMSException(e.getMessage(), e);
		}
		return getSchema(fecName, metamodelDoc, xsltURL);
	}

	/**
	 * Generates a InstantiationUnit XML Schema XSD for the PROMOTE, 
	 * using the promote-specific XSLT.
	 * 
	 * @param fecName the name of the fec
	 * @param metamodelDoc the metamodel document
	 * @return an input stream of the XSD document
	 * @throws FesaDMSException
	 */
	public static InputStream getSchemaForPromote(String fecName, XMLDocument metamodelDoc) throws FesaDMSException {
		_logger.info("Generating an instantiation schema. Using the XSLT "+FESA_SCHEMA_DEPLOYMENT_TRANSFORM_4_PROMOTE_XSLT);
		java.net.URL xsltURL;
		try {
			xsltURL = new java.net.URL(FESA_SCHEMA_DEPLOYMENT_TRANSFORM_4_PROMOTE_XSLT);
		} catch (java.net.MalformedURLException e) {
			throw new FesaDMSException(e.getMessage(), e);
		}
		return getSchema(fecName, metamodelDoc, xsltURL);
	}
	
	/**
	 * Generates a InstantiationUnit XML Schema XSD conforming to the given XSLT
	 * 
	 * @param fecName the name of the fec
	 * @param metamodelDoc the metamodel document
	 * @param xsltURL an XSLT URL
	 * @return an input stream of the XSD document
	 * @throws FesaDMSException
	 */
	private static InputStream getSchema(String fecName, XMLDocument metamodelDoc, URL xsltURL) throws FesaDMSException {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(xsltURL.openStream()));
			DOMSource domSource = new DOMSource(metamodelDoc); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FesaMetamodel metamodel = new FesaMetamodel(metamodelDoc);
			Document doc = FesaDMSTiming.createTimingMappingDoc(metamodel.getClassName(), metamodel.getClassVersion(), fecName);
			transformer.setParameter("TIM-DATA-DOC", doc);			
			// The schema is always generated with timing simulation enabled, so documents that
			// include the simulated timing subscriptions still validate.
			transformer.setParameter("GENERATE-TIMING-SIMULATION", "true");			
			transformer.setParameter("GLOBAL-INSTANCE",FesaDMSDevices.getGlobalDeviceName(metamodel.getClassName(), fecName));
			transformer.transform(domSource, new StreamResult(baos));
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (IOException e) {
			throw new FesaDMSException(e.getMessage(), e);
		} catch (TransformerConfigurationException e) {
			throw new FesaDMSException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new FesaDMSException(e.getMessage(), e);
		} catch (FesaMetamodelException e) {
			throw new FesaDMSException(e.getMessage(), e);
		}
	}
	
	/**
	 * Generates a sample valid InstantiationUnit XML document. Without timing.
	 * @param fecName the name of the fec
	 * @param metamodelDoc the metamodel document
	 * @return an input stream of the XML document
	 * @throws FesaDMSException
	 */
	public static InputStream getExampleValidDocument(String fecName, XMLDocument metamodelDoc) throws FesaDMSException {
		return getExampleValidDocument(fecName, metamodelDoc, false);
	}
	
	/**
	 * Generates a sample valid InstantiationUnit XML document. With or without timing.
	 * @param fecName the name of the fec
	 * @param metamodelDoc the metamodel document
	 * @param generateTimingSimulation whether to include the timing simulation (subscription to all defined timing receivers) or not
	 * @return an input stream of the XML document
	 * @throws FesaDMSException
	 */
	public static InputStream getExampleValidDocument(String fecName, XMLDocument metamodelDoc, boolean generateTimingSimulation) throws FesaDMSException {
		
		try {
			_logger.info("Generating an example valid instantiation unit document. Using the XSLT "+EXAMPLE_INSTANTIATION_UNIT_CREATOR_XSLT);
			java.net.URL xsltURL = new java.net.URL(EXAMPLE_INSTANTIATION_UNIT_CREATOR_XSLT);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(xsltURL.openStream()));
			DOMSource domSource = new DOMSource(metamodelDoc); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FesaMetamodel metamodel = new FesaMetamodel(metamodelDoc);
			Document doc = FesaDMSTiming.createTimingMappingDoc(metamodel.getClassName(), metamodel.getClassVersion(), fecName);
			transformer.setParameter("TIM-DATA-DOC", doc);			
			// The XSLT parameter is passed as the string "true" or "false", not as a boolean.
			transformer.setParameter("GENERATE-TIMING-SIMULATION", generateTimingSimulation ? "true" : "false");
			transformer.setParameter("GLOBAL-INSTANCE",FesaDMSDevices.getGlobalDeviceName(metamodel.getClassName(), fecName));
			transformer.transform(domSource, new StreamResult(baos));
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (MalformedURLException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (IOException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (TransformerConfigurationException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (TransformerException e) {
			throw new FesaDMSException(e.getMessage());
		} catch (FesaMetamodelException e) {
			throw new FesaDMSException(e.getMessage());
		}
	}
	
	/**
	 * Get the list of all deployed device classes.
	 * @return a java.util.List of java.lang.String names.
	 * @throws FesaDMSException
	 */
	public static List getDeviceClasses() throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct classname from fesa_instantiation order by classname");
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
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
	 * Get the list of all deployed device class versions for a given class.
	 * @return a java.util.List of java.lang.Integer version numbers.
	 * @throws FesaDMSException
	 */
	public static List getClassVersions(String className) throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct version from fesa_instantiation " +
										 "where classname = ? order by version");
			stmt.setString(1, className);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				result.add(new Integer(rset.getInt(1)));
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
	 * Get the list of all FEC names that contain a given class version.
	 * @param className the class name
	 * @param classVersion the class version
	 * @return a java.util.List of java.lang.Strings
	 * @throws FesaDMSException
	 */
	public static List getFECNames(String className, int classVersion) throws FesaDMSException{
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct fecname from fesa_instantiation " +
										 "where classname = ? and version = ? order by fecname"
			);
			stmt.setString(1, className);
			stmt.setInt(2, classVersion);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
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
	 * Get list of all FEC names.
	 * @return alphabetical list of all FEC names
	 * @throws FesaDMSException
	 */
	public static List getFECNames() throws FesaDMSException{
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct fecname from fesa_instantiation " +
										 "order by fecname"
			);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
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
	 * Get the list of all deployed FESA class names deployed on one FEC.
	 * @param fecName the FEC in question
	 * @return a java.util.List of java.lang.String class names.
	 * @throws FesaDMSException
	 */
	public static List getDeviceClasses(String fecName) throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct classname from fesa_instantiation where fecname = ? order by classname");
			stmt.setString(1, fecName);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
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
	 * Get the list of all deployed FESA class names deployed on one FEC, in respect to the startup mode.
	 * @param fecName the FEC in question
	 * @param startupMode the startup mode in question
	 * @return a java.util.List of java.lang.String class names.
	 * @throws FesaDMSException
	 */
	public static List getDeviceClasses(String fecName, String startupMode) throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select distinct i.classname from fesa_instantiation i, fesa_deployment d " +
											    "where i.fecname = d.fecname and i.classname = d.classname " +
											    "and i.version = d.version " +
											    "and i.fecname = ? and d.startup = ? "
			);
			stmt.setString(1, fecName);
			stmt.setString(2, startupMode);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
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
	 * Get the version of a device class at a given FEC. Note that a FEC fecName contains only one version of each device class.
	 * @param fecName the FEC in question.
	 * @param className the name of the class.
	 * @return the versions of the specified class or -1 if no such class has been deployed.
	 * @throws FesaDMSException
	 */
	public static int getClassVersion(String fecName, String className) throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			// -1 means no instantiation row exists for this FEC and class. If several versions
			// exist, whichever row the query returns first is used.
			int result = -1;
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select version from fesa_instantiation where fecname = ? and classname = ?");
			stmt.setString(1, fecName);
			stmt.setString(2, className);
			ResultSet rset = stmt.executeQuery();
			if (rset.next()) {
				result = rset.getInt(1);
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
	 * Get the name of the accelerator with which a given FEC is associated.
	 * @param fecName the name of the FEC.
	 * @return the name of the accelerator to which this FEC is associated, as read from the computers table
	 * @throws FesaDMSException if no accelerator is defined for the FEC
	 */
	public static String getAcceleratorAtFEC(String fecName) throws FesaDMSException{
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			String result = null;
			conn = FesaDBMSToolkit.getConnection();
			stmt = conn.prepareStatement("select plsmachine from computers where compname = ?");
			stmt.setString(1, fecName);
			ResultSet rset = stmt.executeQuery();
			if (rset.next()) {
				result = rset.getString(1);
			}
			// A missing row and a row whose plsmachine value is NULL are both reported as the same
			// error.
			if (result == null) {
				throw new FesaDMSException("No accelerator defined for FEC " + fecName);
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
	 * Get info about a deployed FESA device.
	 * @param deviceName the name of the device.
	 * @return device info data.
	 * @throws FesaDMSException
	 */
	public static FesaDMSDeviceInfo getDeviceInfo(String deviceName) throws FesaDMSException {
		
		Connection conn = null;
		try {
			conn = FesaDBMSToolkit.getConnection();
			return FesaDMSDevices.getDeviceInfo(conn, deviceName);
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closeConnection(conn);
		}

	}

	/**
	 * Get alarm definitions from the relational table.
	 * @param accelerator the accelerator in question.
	 * @return list of alarm definitions as found in the table.
	 * @throws FesaDMSException
	 */
	public static List getAlarmDefinitions(String accelerator) throws FesaDMSException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			java.util.ArrayList result = new java.util.ArrayList();
			// Unlike the other queries, this one calls getConnection(true).
			conn = FesaDBMSToolkit.getConnection(true);			
			stmt = conn.prepareStatement(
				"select " +
				" t.device_name, " +
				"\tt.classname, " +
				"\tt.version, " +
				"\tt.alarm_property_name, " +
				"\tt.fault_field_name, " +
				" t.timing_domain_name, " +
				" t.accelerator_name, " +
				" t.multiplexing_criterion, " +
				" t.context_slot_name, " +
				" t.classname || '_' || t.timing_domain_name as fault_family, " +
				" t.device_name as fault_member, " +
				" t.fault_code " +
				"from fesa_alarm_def t " +
				"where t.accelerator_name = ? " 
			);
			stmt.setString(1, accelerator);
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				String deviceName = rset.getString(1);
				String className = rset.getString(2);
				int classVersion = rset.getInt(3);
				String alarmPropertyName = rset.getString(4);
				String faultFieldName = rset.getString(5);
				String timingDomainName = rset.getString(6);
				String acceleratorName = rset.getString(7);
				String multiplexingCriterion = rset.getString(8);
				String context = rset.getString(9);
				String faultFamily = rset.getString(10);
				String faultMember = rset.getString(11);
				int faultCode = rset.getInt(12);
				
				result.add(new FesaDMSAlarmDefinition(deviceName, 			
														className, 				
														classVersion, 		
														alarmPropertyName, 		
														faultFieldName, 	
														timingDomainName, 	
														acceleratorName, 	
														multiplexingCriterion, 	
														context, 				
														faultFamily, 		
														faultMember,
														faultCode
								));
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
	 * Validate a device instance document with respect to a metamodel document.
	 * @param instanceDoc the instance document.
	 * @param metamodelDoc the metamodel document.
	 * @return true, if document is valid, false otherwise
	 * @throws FesaDMSException
	 */
	public static boolean validateDocument(XMLDocument instanceDoc, XMLDocument metamodelDoc) throws FesaDMSException {
		
		try {
			// If the FEC name cannot be read from the instance, the document is reported as
			// invalid with false, not as an exception.
			FesaInstantiation inst = new FesaInstantiation(instanceDoc);
			InputStream is = getSchema(inst.getFECName(), metamodelDoc);
			XSDBuilder xsdBuilder = new XSDBuilder ();
			// Errors while building the schema are rethrown, whereas an invalid instance only
			// returns false. This keeps "document invalid" separate from "schema could not be
			// produced".
			XMLSchema schema = xsdBuilder.build(is, null);
			// Validation runs on a reparsed clone, so the caller's document is never validated in
			// place.
			XMLDocument validateDoc = FesaXMLToolkit.cloneReparse(instanceDoc);
			FesaXMLToolkit.validate(validateDoc, schema);
			return true;
		} catch (FesaInstantiationException e) {
			_logger.warn("Invalid instantiation unit:\n"+e.getMessage());
			return false;
		} catch (FesaXMLException e) {
			_logger.warn("Invalid instantiation document:\n"+e.getMessage());
			return false;
		} catch (XSDException e) {
			throw new FesaDMSException(e.getMessage());
		}
	}
	
	private static void save(java.sql.Connection conn, String fecName, String className, int classVersion, XMLDocument doc) throws FesaDMSException {
		
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			doc.print(outStream);
			String content = outStream.toString();
			// Insert is tried first and update only when the (fecname, classname, version) row
			// already exists, so saving the same unit twice replaces its content instead of
			// failing.
			if (!insertXML(conn, fecName, className, classVersion, content)) {
				updateXML(conn, fecName, className, classVersion, content);
			}
		} catch (IOException e) {
			throw new FesaDMSException(e.getMessage());
		}
	}

	/**
	 * Inserts the XML of the instantiation unit
	 * <br> return : true if successful, false if the row already exists
	 * @param conn connection to the database
	 * @param fecName name of the FEC
	 * @param className name of the device class
	 * @param classVersion version of the device class
	 * @param content content of the instantiation document 
	 * @throws FesaDMSException 
	 */
	private static boolean insertXML(java.sql.Connection conn, String fecName, String className, int classVersion, String content) throws FesaDMSException {
		
		CLOB clob = null;
		PreparedStatement pstmt = null;
		
		try {
			String query = "INSERT INTO fesa_instantiation data (fecname, classname, version, content) VALUES (?, ?, ?, ?) ";
			pstmt = conn.prepareStatement( query );
			clob = FesaDBMSToolkit.getCLOB(conn, content );
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setObject(4, clob );
			pstmt.executeUpdate();
			// Does not commit; the row becomes permanent only when the caller's transaction
			// commits.
			return true;
		} catch( SQLException e ) {
			// Oracle reports a unique-constraint violation as error code 1. Only that code turns
			// into "row exists, update instead"; every other SQL error is rethrown.
			if (e.getErrorCode() == 1) {
				// Unique constraint error -> must update instead
				return false;
			}
			throw new FesaDMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}

	}

	/**
	 * Updates the XML document in the database
	 * @param conn DBMS connection
	 * @param fecName name of the FEC
	 * @param className name of the device class
	 * @param classVersion version of the device class
	 * @param content content of the instantiation document
	 * @throws FesaDMSException if not exactly one row was updated
	 */
	private static void updateXML(java.sql.Connection conn, String fecName, String className, int classVersion, String content) throws FesaDMSException {
		CLOB clob = null;
		PreparedStatement pstmt = null;
		try {

			String query = "update fesa_instantiation set content = ? where fecname = ? and classname = ? and version = ? ";
			pstmt = conn.prepareStatement(query);
			clob = FesaDBMSToolkit.getCLOB(conn, content);
			pstmt.setObject(1, clob);
			pstmt.setString(2, fecName);
			pstmt.setString(3, className);
			pstmt.setInt(4, classVersion);
			// Anything other than exactly one updated row is an error. Zero rows occurs when the
			// insert hit a constraint for another key than (fecname, classname, version), e.g. the
			// same FEC and class with a different version.
			if (pstmt.executeUpdate() != 1) {
				throw new FesaDMSException("Unable to update instance. Probable cause: invalid device class version.");
			}
		} catch( SQLException e ) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}
	}

	/**
	 * Returns the leading run of uppercase letters and digits, e.g. "ABC12.X" gives "ABC12". A
	 * lowercase first character gives "", not null, because a zero-length match still succeeds.
	 */
	private static String getAccel(String deviceNodeName) {
		String patternStr = "^[A-Z0-9]*";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(deviceNodeName);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}

	/**
	 * The document and the XML content are not passed on; devices are synchronized only from the
	 * FEC, class and version.
	 */
	private static void deployDevices(Connection conn, String fecName, String className, int classVersion, XMLDocument doc) throws FesaDMSException {
		FesaDMSDevices.syncDevices(conn, fecName, className, classVersion);
	}

	// Command-line interface to methods of this class
	private static void errorExit(Exception e) {
		System.out.println(e.getMessage());
		e.printStackTrace();	
		System.exit(1);
	}
	private static void doGetSchema(String fecName, String className, int classVersion, String xsdDocumentPath) {
		// The output file is created before the metamodel lookup, so a missing metamodel still
		// leaves an empty file behind.
		try {
			FileOutputStream out = new FileOutputStream(xsdDocumentPath);
			XMLDocument metamodel = FesaDMSMetamodel.restore(className, classVersion);
			if (metamodel == null) {	
				throw new FesaDMSException("Trying to access non-existent metamodel "+className+"/"+classVersion+".");
			}
			InputStream is = getSchema(fecName, metamodel);
			int read;
			while ((read = is.read()) != -1) {
				out.write(read);
			}
			out.close();
			System.out.println("Successfully generated instantiation schema, wrote to file " + xsdDocumentPath);
		} catch (FesaDMSException e  ) {
			errorExit(e);
		} catch (FileNotFoundException e) {
			errorExit(e);
		} catch (IOException e) {
			errorExit(e);
		}
	}
	
	private static void doCreateExample(String fecName, String className, int classVersion, String xmlDocumentPath) {
		try {
			FileOutputStream out = new FileOutputStream(xmlDocumentPath);
			XMLDocument metamodel = FesaDMSMetamodel.restore(className, classVersion);
			if (metamodel == null) {	
				throw new FesaDMSException("Trying to access non-existent metamodel "+className+"/"+classVersion+".");
			}
			InputStream is = getExampleValidDocument(fecName, metamodel);
			int read;
			while ((read = is.read()) != -1) {
				out.write(read);
			}
			out.close();
			System.out.println("Successfully generated example instantiation XML file, wrote to " + xmlDocumentPath);
		} catch (FesaDMSException e  ) {
			errorExit(e);
		} catch (FileNotFoundException e) {
			errorExit(e);
		} catch (IOException e) {
			errorExit(e);
		}
	}
	
	
	private static void doShred(String xmlDocumentPath) {
		Connection conn = null;
		try {
			DOMParser parser = new DOMParser();
			parser.parse(new FileInputStream(xmlDocumentPath));
			XMLDocument doc = parser.getDocument();
			
			conn = FesaDBMSToolkit.getConnection();
			shred(conn, doc);
			conn.commit();
		} catch (FesaDMSException e
		) {
			errorExit(e);
		} catch (FileNotFoundException e) {
			errorExit(e);
		} catch (IOException e) {
			errorExit(e);
		} catch (SQLException e) {
			errorExit(e);
		} catch (SAXException e) {
			errorExit(e);
		} finally {
			// Rollback after a successful commit has no effect, and on failure it undoes a partial
			// shred. A rollback error exits the JVM, but the nested finally still tries to close
			// the connection first.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e) {
				errorExit(e);
			} finally {
				try {
					FesaDBMSToolkit.closeConnection(conn);
				} catch (Exception e) {}
			}
			
		}
	}
	
	private static void doSave(String xmlDocumentPath) {
		try {
			DOMParser parser = new DOMParser();
			parser.parse(new FileInputStream(xmlDocumentPath));
			XMLDocument doc = parser.getDocument();
			
			save(doc);
			System.out.println("Successfully saved instantiation data from file " + xmlDocumentPath);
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
	
	private static void doRestore(String fecName, String className, int classVersion, String xmlDocumentPath) {
		try {
			FileOutputStream out = new FileOutputStream(xmlDocumentPath);
			XMLDocument doc = restore(fecName, className, classVersion);
			if (doc == null) {
				throw new FesaDMSException("Instantiation data not found for FESA class "+className+" v. "+classVersion+" @"+fecName);
			}
			doc.print(out);
			out.close();
			System.out.println("Successfully restored instantiation data, wrote to file " + xmlDocumentPath);
		} catch (FesaDMSException e) {
			errorExit(e);
		} catch (FileNotFoundException e) {
			errorExit(e);
		} catch (IOException e) {
			errorExit(e);
		}
	}
	
	private static void doDelete(String fecName, String className) {
		try {
			delete(fecName, className);
			System.out.println("Successfully deleted instantiation data for FEC "+fecName+", class "+className+".");
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	

	
	private static void doListAll() {
		try {
			ListIterator classNamesIter = getDeviceClasses().listIterator();
			while (classNamesIter.hasNext()) {
				String className = (String)classNamesIter.next();
				ListIterator versionsIter = getClassVersions(className).listIterator();
				while (versionsIter.hasNext()) {
					int classVersion = ((Integer)versionsIter.next()).intValue();
					ListIterator fecsIter = getFECNames(className, classVersion).listIterator();
					while (fecsIter.hasNext()) {
						String fecName = (String)fecsIter.next();
						System.out.println(className+"/"+classVersion+"/"+fecName);
					}
				}
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	
	private static void doListFECs() {
		try {
			ListIterator fecsIter = getFECNames().listIterator();
			while (fecsIter.hasNext()) {
				String fecName = (String)fecsIter.next();
				System.out.println(fecName);
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}

	private static void doPrintAcceleratorAtFEC(String fecName) {
		try {
			System.out.println(getAcceleratorAtFEC(fecName));
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}

	private static void doListDevicesAtFEC(String fecName, String startupMode) {
		try {
			ListIterator classNamesIter = null;
			if (startupMode == null) {
				classNamesIter = getDeviceClasses(fecName).listIterator();
			} else {
				classNamesIter = getDeviceClasses(fecName, startupMode).listIterator();
			}
			while (classNamesIter.hasNext()) {
				String className = (String)classNamesIter.next();
				int classVersion = getClassVersion(fecName, className);
				// Already know fecName because device list is with respect to it
				System.out.println(className+"/"+classVersion);
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	
	private static void doPrintDeviceInfo(String deviceName) {
		try {
			FesaDMSDeviceInfo info = getDeviceInfo(deviceName);
			System.out.print("<device name='"+deviceName+"' ");
			System.out.print("class_name='"+info.getClassName()+"' ");
			System.out.print("class_version='"+info.getClassVersion()+"' ");
			System.out.print("fec_name='"+info.getFecName()+"' ");
			System.out.println(" />");
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	private static void doShredAll() {
		try {
			ListIterator classNamesIter = getDeviceClasses().listIterator();
			while (classNamesIter.hasNext()) {
				String className = (String)classNamesIter.next();
				ListIterator versionsIter = getClassVersions(className).listIterator();
				while (versionsIter.hasNext()) {
					int classVersion = ((Integer)versionsIter.next()).intValue();
					ListIterator fecsIter = getFECNames(className, classVersion).listIterator();
					while (fecsIter.hasNext()) {
						String fecName = (String)fecsIter.next();
						System.out.println("Restoring the instance doc of "+className+"/"+classVersion+"/"+fecName);
						Connection conn = null;
						// Each unit is handled on its own connection, and errors are only printed,
						// so one bad unit does not stop the rest.
						try {
							conn = FesaDBMSToolkit.getConnection();
							XMLDocument doc = restore(conn, fecName, className, classVersion);
							System.out.println("Shredding...");
							shred(conn, doc);
						} catch (SQLException e) {
							System.err.println( "**ERROR** " + e.getMessage());
						} catch (FesaDMSException e) {
							System.err.println( "**ERROR** " + e.getMessage());
						} finally {
							// Commits even after an error, so whatever was written before the
							// failure is kept. A null document from restore is passed straight to
							// shred.
							if (conn != null) {
								try {
									System.out.println("Committing...");
									conn.commit();
								} catch (SQLException e) {
									System.err.println( "**ERROR** " + e.getMessage());
								}
								System.out.println("Done: closing connection.");
								FesaDBMSToolkit.closeConnection(conn);
							}
						}
					}
				}
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	private static void doRedeployAll() {
		try {
			ListIterator classNamesIter = getDeviceClasses().listIterator();
			while (classNamesIter.hasNext()) {
				String className = (String)classNamesIter.next();
				ListIterator versionsIter = getClassVersions(className).listIterator();
				while (versionsIter.hasNext()) {
					int classVersion = ((Integer)versionsIter.next()).intValue();
					ListIterator fecsIter = getFECNames(className, classVersion).listIterator();
					while (fecsIter.hasNext()) {
						String fecName = (String)fecsIter.next();
						System.out.println("Restoring the instance doc of "+className+"/"+classVersion+"/"+fecName);
						Connection conn = null;
						try {
							conn = FesaDBMSToolkit.getConnection();
							XMLDocument doc = restore(conn, fecName, className, classVersion);
							redeploy(conn, doc);
						} catch (SQLException e) {
							System.err.println( "**ERROR** " + e.getMessage());
						} catch (FesaDMSException e) {
							System.err.println( "**ERROR** " + e.getMessage());
						} finally {
							if (conn != null) {
								try {
									// Commits whatever redeploy managed to write, even when it
									// failed partway through.
									conn.commit();
								} catch (SQLException e) {
									System.err.println( "**ERROR** " + e.getMessage());
								}
								FesaDBMSToolkit.closeConnection(conn);
							}
						}
					}
				}
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}
	}
	
	private static void doValidateAll() {
		visitAllInstantiationUnits(new InstantiationUnitValidator());
	}
	
	/**
	 * Checks each visited unit against its stored metamodel and prints OK or INVALID. Errors are
	 * printed and do not stop the traversal.
	 */
	private static class InstantiationUnitValidator implements FesaInstantiationVisitor {
		public void visitFesaInstantiation(FesaInstantiation fi) {
			Connection conn = null;
			XMLDocument instUnit = null;
			try {
				conn = FesaDBMSToolkit.getConnection();
				XMLDocument metamodel = FesaDMSMetamodel.restore(conn, fi.getClassName(), fi.getClassVersion());
				if (metamodel == null) {
					System.out.println("**ERROR** can't restore metamodel document" + fi.getClassName()+"/"+fi.getClassVersion());
				} else {
					// Restores through a second, separately managed connection; the connection
					// opened here is used only for the metamodel.
					instUnit = FesaDMSInstantiation.restore(fi.getFECName(), fi.getClassName(), fi.getClassVersion());
					if (instUnit == null) {
						System.out.println("**ERROR** can't restore instantiation unit " + fi.getClassName()+"/"+fi.getClassVersion() + "@" +fi.getFECName());
					} else {
						if (!FesaDMSInstantiation.validateDocument(instUnit, metamodel)) {
							System.out.println("**ERROR**  " + fi.getClassName()+"/"+fi.getClassVersion() + "@" +fi.getFECName() + " INVALID!!!");
						} else {
							System.out.println(fi.getClassName()+"/"+fi.getClassVersion() + "@" +fi.getFECName() + " OK");
						}
					}
				}
				
			} catch (FesaInstantiationException e) {
				System.err.println( "**ERROR** " + e.getMessage());
			} catch (FesaDMSException e) {
				System.err.println( "**ERROR** " + e.getMessage());
			} catch (SQLException e) {
				System.err.println( "**ERROR** " + e.getMessage());
			} finally {
				try {
					FesaDBMSToolkit.closeConnection(conn);
				} catch (FesaDMSException e) {
					System.err.println( "**ERROR** " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Walks every class, then every version, then every FEC, in ascending order, and visits each
	 * stored unit. Any failure, including an invalid unit, exits the JVM through errorExit, which
	 * ends the whole walk.
	 */
	public static void visitAllInstantiationUnits(FesaInstantiationVisitor v) {
		try {
			ListIterator classNamesIter = getDeviceClasses().listIterator();
			while (classNamesIter.hasNext()) {
				String className = (String)classNamesIter.next();
				ListIterator versionsIter = getClassVersions(className).listIterator();
				while (versionsIter.hasNext()) {
					int classVersion = ((Integer)versionsIter.next()).intValue();
					ListIterator fecsIter = getFECNames(className, classVersion).listIterator();
					while (fecsIter.hasNext()) {
						String fecName = (String)fecsIter.next();
						// Returns null when the row has vanished since the listing; this null is
						// then handed to the FesaInstantiation constructor.
						Document doc = restore(fecName, className, classVersion);
						FesaInstantiation inst = new FesaInstantiation(doc);
						inst.accept(v);
					}
				}
			}
		} catch (FesaDMSException e) {
			errorExit(e);
		}		
	}
	private static void usage() {
		System.err.println("Usage: java FesaDMSInstantiation [schema|example|save|restore|full_list|fecs|devices_at_fec|device_info|validate_all] ARGS...");
		System.out.println("ARGS[example]: <fec-name> <class-name> <class-version> <instantiation-xml-out-file>");
		System.out.println("ARGS[schema]: <fec-name> <class-name> <class-version> <instantiation-xsd-out-file>");
		System.out.println("ARGS[save]: <instantiation-xml-in-file>");
		System.out.println("ARGS[restore]: <fec-name> <class-name> <class-version> <instantiation-xml-out-file>");
		System.out.println("ARGS[delete]: <fec-name> <class-name>");
		System.out.println("ARGS[full_list]: no arguments");
		System.out.println("ARGS[fecs]: no arguments");
		System.out.println("ARGS[devices_at_fec]: <fec-name> <startup-mode>");
		System.out.println("ARGS[accelerator_at_fec]: <fec-name>");
		System.out.println("ARGS[device_info]: <device-name>");
		System.out.println("ARGS[validate_all]: no arguments");
		System.exit(1);
	}

	public static void main(String[] args) {
			
		// usage() calls System.exit, so args[0] is never read when there are no arguments.
		if (args.length < 1) usage();
		
		if (args[0].equals("shred")) {
			if (args.length < 2) {
				usage();
			} else {
				doShred(args[1]);
			}
		} else {
			if (args[0].equals("redeploy_all")) {
				doRedeployAll();
			} else {

				if (args[0].equals("shred_all")) {
					doShredAll();
				} else {

					if (args[0].equals("schema")) {
						if (args.length < 5) {
							usage();
						} else {
							try {
								// The class version argument is parsed the same way as the
								// document attribute; only the integer part of something like
								// "2.5" is used.
								doGetSchema(args[1], args[2], NumberFormat.getInstance().parse(args[3]).intValue(), args[4]);
							} catch (ParseException e) {
								System.out.println("Class version must be an integer.");
								usage();
							}
						}
					} else {
						if (args[0].equals("example")) {
							if (args.length < 5) {
								usage();
							} else {
								try {
									doCreateExample(args[1], args[2], NumberFormat.getInstance().parse(args[3]).intValue(), args[4]);
								} catch (ParseException e) {
									System.out.println("Class version must be an integer.");
									usage();
								}
							}
						} else {
							if (args[0].equals("save")) {
								if (args.length < 2) {
									usage();
								} else {
									doSave(args[1]);
								}

							} else {
								if (args[0].equals("restore")) {
									if (args.length < 5) {
										usage();
									} else {
										try {
											doRestore(args[1], args[2], NumberFormat.getInstance().parse(args[3]).intValue(), args[4]);
										} catch (ParseException e) {
											System.out.println("Class version must be an integer.");
											usage();
										}
									}
								} else {
									if (args[0].equals("delete")) {
										if (args.length < 3) {
											usage();
										} else {
											doDelete(args[1],args[2]);
										}

									
									} else {
										if (args[0].equals("full_list")) {
											doListAll();
										} else {
											if (args[0].equals("fecs")) {
												doListFECs();
											} else {

												if (args[0].equals("devices_at_fec")) {
													if (args.length < 2) {
														usage();
													} else 
														if (args.length == 2) {
															doListDevicesAtFEC(args[1], null);
														} else {
															doListDevicesAtFEC(args[1], args[2]);
														}

												} else { 
													if (args[0].equals("accelerator_at_fec")) {
														if (args.length < 2) {
															usage();
														} else {
															doPrintAcceleratorAtFEC(args[1]);
														}
													} else {
														if (args[0].equals("device_info")) {
															if (args.length < 2) {
																usage();
															} else {
																doPrintDeviceInfo(args[1]);
															}
														} else {
															if (args[0].equals("validate_all")) {
																doValidateAll();
															} else {				
																// Unknown commands print the usage text and exit
																// with status 1. "shred", "shred_all" and
																// "redeploy_all" are accepted even though usage does
																// not list them.
																usage();
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
	}

}
