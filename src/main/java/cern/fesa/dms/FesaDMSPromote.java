package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * FESA class promotion support.
 */
public class FesaDMSPromote {

    /**
     * Logs the messages for every promotion step.
     */
    private static Logger _logger = Logger.getLogger(FesaDMSPromote.class);

    private static int pass = 1;

    private FesaDMSPromote() {
        super();
    }

    /**
     * Promotes an instance configuration to the given template metamodel without
     * specifying the new class version.
     * 
     * @param fecName
     *            Name of the FEC to promote this instance on.
     * @param className
     *            Name of the FESA class which's instance to promote.
     * @param fromVersion
     *            Version of the instance to promote from.
     * @param templateMetamodel
     *            The target metamodel for all instances being promoted.
     * @throws FesaDMSException
     *             thrown when the promotion was unsuccessful.
     */
    public static void promote(String fecName,
                               String className,
                               int fromVersion,
                               XMLDocument templateMetamodel)
                                                             throws FesaDMSException {

        Connection conn = null;
        try {
            conn = FesaDBMSToolkit.getConnection();
            promote(conn, fecName, className, fromVersion, templateMetamodel);
            conn.commit();
        } catch (SQLException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        } finally {
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e) {
                String msg = "Unable to promote instance: " + e.getMessage();
                _logger.error(msg);
                throw new FesaDMSException(msg);
            } finally {
                FesaDBMSToolkit.closeConnection(conn);
            }
        }
    }

    /**
     * Promotes an instance configuration from a given version to another version.
     * 
     * @param fecName
     *            Name of the FEC to promote this instance on.
     * @param className
     *            Name of the FESA class which's instance to promote.
     * @param fromVersion
     *            Version of the instance to promote from.
     * @param toVersion
     *            Version of the instance to promote to.
     * @throws FesaDMSException
     *             thrown when the promotion was unsuccessful.
     */
    public static void promote(String fecName,
                               String className,
                               int fromVersion,
                               int toVersion)
                                             throws FesaDMSException {

        Connection conn = null;
        try {
            conn = FesaDBMSToolkit.getConnection();
            promote(conn, fecName, className, fromVersion, toVersion);
            conn.commit();
        } catch (SQLException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        } finally {
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e) {
                String msg = "Unable to promote instance: " + e.getMessage();
                _logger.error(msg);
                throw new FesaDMSException(msg);
            } finally {
                FesaDBMSToolkit.closeConnection(conn);
            }
        }
    }

    /**
     * Promotes an instance configuration from a given version to another version.
     * 
     * @param conn
     *            Connection object to use to query the database.
     * @param fecName
     *            Name of the FEC to promote this instance on.
     * @param className
     *            Name of the FESA class which's instance to promote.
     * @param fromVersion
     *            Version of the instance to promote from.
     * @param toVersion
     *            Version of the instance to promote to.
     * @throws FesaDMSException
     *             thrown when the promotion was unsuccessful.
     */
    public static void promote(Connection conn,
                               String fecName,
                               String className,
                               int fromVersion,
                               int toVersion)
                                             throws FesaDMSException {
        // Restore metamodel of the promote to class version.
        XMLDocument templateMetamodel = FesaDMSMetamodel.restore(className, toVersion);
        if (templateMetamodel == null) {
            String msg = "Unable to promote instance: no metamodel for " + className + "/"
                         + toVersion;
            _logger.error(msg);
            throw new FesaDMSException(msg);
        }
        promote(conn, fecName, className, fromVersion, toVersion, templateMetamodel);
    }

    /**
     * Promotes an instance configuration to the given template metamodel without
     * specifying the new class version.
     * 
     * @param conn
     *            Connection object to use to query the database.
     * @param fecName
     *            Name of the FEC to promote this instance on.
     * @param className
     *            Name of the FESA class which's instance to promote.
     * @param fromVersion
     *            Version of the instance to promote from.
     * @param templateMetamodel
     *            The target metamodel for all instances being promoted.
     * @throws FesaDMSException
     *             thrown when the promotion was unsuccessful.
     */
    public static void promote(Connection conn,
                               String fecName,
                               String className,
                               int fromVersion,
                               XMLDocument templateMetamodel)
                                                             throws FesaDMSException {
        promote(conn, fecName, className, fromVersion, fromVersion, templateMetamodel);
    }

    /**
     * Reads the stored instance, builds a template example document and a schema from the target
     * metamodel, merges the two, and then replaces the stored rows. Nothing is committed here.
     */
    private static void promote(Connection conn,
                                String fecName,
                                String className,
                                int fromVersion,
                                int toVersion,
                                XMLDocument templateMetamodel)
                                                              throws FesaDMSException {
        _logger.info("Promoting instances of " + className + " from version " + fromVersion
                     + " to " + toVersion + " on FEC " + fecName);
        try {

            // Restore specified instance from the database.
            XMLDocument fromDoc = FesaDMSInstantiation.restore(conn,
                                                               fecName,
                                                               className,
                                                               fromVersion);
            if (fromDoc == null) {
                String msg = "Unable to promote instance: source instantiation unit " + className
                             + "/" + fromVersion + "@" + fecName + " does not exist.";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }

            // Parse the template example document generated by FesaDMS.
            DOMParser dp = new DOMParser();
            // Schema validation is used with whitespace kept. Parser errors go to standard output.
            dp.setValidationMode(DOMParser.SCHEMA_VALIDATION);
            dp.setPreserveWhitespace(true);
            dp.setErrorStream(System.out);
            dp
              .parse(FesaDMSInstantiation.getExampleValidDocument(fecName, templateMetamodel, true));
            XMLDocument templateDoc = dp.getDocument();

            // Prepare schema for new document.
            XSDBuilder xsdBuilder = new XSDBuilder();
            // The schema is built for the FEC in promotion mode. It is used both to check the
            // template and to validate each field as it is copied in.
            XMLSchema toSchema = xsdBuilder.build(FesaDMSInstantiation.getSchemaForPromote(fecName,
                                                                                            templateMetamodel),
                                                  null);

            XMLDocument toDoc = promote(fromDoc, templateDoc, toSchema);

            // Replace the stored instantiation unit and update the deployed version.
            tempDatabaseManipulation(conn, fecName, className, fromVersion, toVersion, toDoc);

            _logger.info("Done promoting instances of " + className + " from version " + fromVersion
                         + " to " + toVersion + " on FEC " + fecName);
        } catch (IOException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        } catch (XMLParseException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        } catch (SAXException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        } catch (XSDException e) {
            String msg = "Unable to promote instance: " + e.getMessage();
            _logger.error(msg);
            throw new FesaDMSException(msg);
        }
    }

    /**
     * Deletes exactly one instantiation row for fromVersion and updates exactly one deployment row
     * to toVersion, throwing on any other row count. The devices update may match any number of
     * rows, including none. The new document is then saved on the same connection, so everything
     * commits or rolls back together in the caller.
     */
    private static void tempDatabaseManipulation(Connection conn,
                                                 String fecName,
                                                 String className,
                                                 int fromVersion,
                                                 int toVersion,
                                                 XMLDocument newInstDoc)
                                                                        throws FesaDMSException {
        PreparedStatement del = null;
        PreparedStatement upd1 = null;
        PreparedStatement upd2 = null;
        try {
            del = conn.prepareStatement("delete from fesa_instantiation where fecname = ? and classname = ? and version = ? ");
            del.setString(1, fecName);
            del.setString(2, className);
            del.setInt(3, fromVersion);
            if (del.executeUpdate() != 1) {
                String msg = "Unable to delete from the instantiation table (fecname=" + fecName
                             + ", classname=" + className + ", version=" + fromVersion + ").";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }
            upd1 = conn.prepareStatement("update fesa_deployment set version = ? where fecname = ? and classname = ?");
            upd1.setInt(1, toVersion);
            upd1.setString(2, fecName);
            upd1.setString(3, className);
            if (upd1.executeUpdate() != 1) {
                String msg = "Unable to update the deployment table (fecname=" + fecName
                             + ", classname=" + className + ", version=" + toVersion + ").";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }
            upd2 = conn.prepareStatement("update devices set install_classversion = ? where fecname = ? and classname = ?");
            upd2.setInt(1, toVersion);
            upd2.setString(2, fecName);
            upd2.setString(3, className);
            upd2.executeUpdate();

            FesaDMSInstantiation.save(conn, newInstDoc, false);
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } finally {
            FesaDBMSToolkit.closePreparedStatement(del);
            FesaDBMSToolkit.closePreparedStatement(upd1);
            FesaDBMSToolkit.closePreparedStatement(upd2);
        }
    }

    /**
     * Builds the new document from the root of the template plus, in template order, each
     * category: FEC-name and multiplexing are copied whole, and every other category gets its
     * fields merged from the old instance, or is copied whole when the old instance lacks it.
     */
    private static XMLDocument promote(XMLDocument fromDoc,
                                       XMLDocument templateDoc,
                                       XMLSchema toSchema)
                                                          throws FesaDMSException {
        try {

            XMLDocument toDoc = new XMLDocument();
            copyDocumentElement(templateDoc, toDoc);

            templateDoc.setSchema(toSchema);
            toDoc.setSchema(toSchema);
            // VAL_TRUE is the only result treated as valid. Any other result means the template
            // itself does not satisfy the new schema, so promotion stops before merging.
            if (templateDoc.validateDocument() != XMLDocument.VAL_TRUE) {
                String msg = "Unable to promote instance: generated template document is not valid.";
                _logger.error(msg);
                throw new FesaDMSException(msg);
            }

            // Select the metamodel categories that make up an instantiation unit.
            // Iterate through all these categories.
            NodeList templateContainers = selectContainers(templateDoc, null);
            for (int i = 0; i < templateContainers.getLength(); i++) {
                XMLElement templateContainer = (XMLElement) templateContainers.item(i);
                _logger.info("Using node \'" + templateContainer.getNodeName() + "\' as template.");

                if (templateContainer.getNodeName().equalsIgnoreCase("FEC-name")) {
                    // For the FEC-name category.
                    copyFECName(templateContainer, fromDoc, toDoc);
                } else if (templateContainer.getNodeName().equalsIgnoreCase("multiplexing")) {
                    // For the multiplexing category. Presence depends on class!
                    // Copy the element. It does not contain any fields, that's why it is copied
                    // separately.

                    XMLElement muxNode = (XMLElement) fromDoc
                            .selectSingleNode("/instantiation-unit/multiplexing");
                    // Classes without multiplexing in the old instance get the template's element
                    // instead.
                    if (muxNode == null) {
                        muxNode = templateContainer;
                    }
                    copyMultiplexing(muxNode, toDoc);
                } else {
                    // For the other categories.

                    // Get all matching categories of the old document.
                    NodeList matchingContainers = selectContainers(fromDoc,
                                                                   templateContainer.getNodeName());
                    // A category that the old instance lacks is taken from the template with its
                    // defaults; timing-simulation holds only what the old instance had.
                    if (matchingContainers.getLength() == 0
                        && !templateContainer.getNodeName().equalsIgnoreCase("timing-simulation")) {
                        toDoc.getDocumentElement().appendChild(toDoc.importNode(templateContainer, true));
                    }

                    // Iterate through all matching categories.
                    for (int j = 0; j < matchingContainers.getLength(); j++) {
                        XMLElement matchingContainer = (XMLElement) matchingContainers.item(j);
                        _logger.info("Promoting node \'" + matchingContainer.getNodeName()
                                     + "[@name=" + matchingContainer.getAttribute("name") + "]\'");
                        // Promote the category.
                        promoteContainer(toDoc, templateContainer, matchingContainer);

                    }
                }
            }
            // The counts below are only logged and do not affect the result.
            int fromCnt = 0;
            int toCnt = 0;
            NodeList fromNodes = selectContainers(fromDoc, null);
            if (fromNodes == null) {
                _logger.warn("Instance document being promoted has no elements below root.");
            } else {
                fromCnt = fromNodes.getLength();
                _logger.info("Instance document being promoted has " + fromCnt
                             + " elements below root.");
            }
            NodeList toNodes = selectContainers(toDoc, null);
            if (toNodes == null) {
                _logger.warn("New instance document has no elements below root.");
            } else {
                toCnt = toNodes.getLength();
                _logger.info("New instance document has " + toCnt + " elements below root.");
            }
            return toDoc;
        } catch (XSLException e) {
            throw new FesaDMSException("Unable to promote instance: " + e.getMessage());
        }
    }

    /**
     * Selects the direct children of instantiation-unit with the given name, or all of them when
     * name is null. A request for global-instance that finds nothing falls back to global-data, so
     * older instances using that name still match.
     */
    private static NodeList selectContainers(XMLDocument doc, String name)
                                                                          throws XSLException {
        if (name == null) {
            name = "*";
        }
        NodeList nodes = doc.selectNodes("//instantiation-unit/" + name);

        if (((nodes == null) || (nodes.getLength() == 0))
            && name.equals("global-instance")) {
            nodes = doc.selectNodes("//instantiation-unit/global-data");
        }
        return nodes;
    }

    /**
     * Imports the document element of a document into another document. All children of the
     * document element are removed.
     * 
     * @param fromDoc
     *            Source document.
     * @param toDoc
     *            Target document.
     */

    private static void copyDocumentElement(XMLDocument fromDoc, XMLDocument toDoc)
                                                                                  throws XSLException {
        // The root is imported deeply and then emptied, so the new document keeps the template
        // root's name and attributes but no content.
        XMLNode dup = (XMLNode) toDoc.importNode(fromDoc.getDocumentElement(), true);
        XMLNode firstChild;
        // Remove all children of the document element.
        while ((firstChild = (XMLNode) dup.getFirstChild()) != null) {
            dup.removeChild(firstChild);
        }
        toDoc.appendChild(dup);
    }

    /**
     * Copies the FEC name of the source instance.
     * 
     * @param fecNameElem
     *            FEC name element taken from the template.
     * @param fromDoc
     *            Document of the instance for which to promote the specified FEC.
     * @param toDoc
     *            Document for which to copy the FEC into.
     */

    private static void copyFECName(XMLElement fecNameElem, XMLDocument fromDoc, XMLDocument toDoc)
                                                                                                   throws XSLException {
        // Keeps the template element and replaces only its text with the old instance's FEC name.
        // The old instance must have a FEC-name element with a text child, otherwise a runtime
        // exception is thrown.
        XMLNode dup = (XMLNode) toDoc.importNode(fecNameElem, true);
        XMLText fecName = (XMLText) dup.getFirstChild();
        fecName
               .replaceWholeText(((XMLText) fromDoc
                       .selectSingleNode("//instantiation-unit/FEC-name").getFirstChild())
                       .getData());
        toDoc.getDocumentElement().appendChild(dup);
    }

    /**
     * Copies the multiplexing element.
     * 
     * @param muxNode
     *            Multiplexing element taken from the source instance.
     * @param toDoc
     *            Document for which to copy the multiplexing into.
     */
    private static void copyMultiplexing(XMLElement muxNode, XMLDocument toDoc)
                                                                              throws XSLException {
        XMLNode dup = (XMLNode) toDoc.importNode(muxNode, true);
        toDoc.getDocumentElement().appendChild(dup);
    }

    /**
     * Promote an instantiation unit category in three phases.
     * <ol>
     * <li>Import the category from the template and copy all attributes of the category into
     * it.
     * <li>Import each field of the old instance into the new category till it is valid.
     * <li>If a field wasn't copied (either because an error made the document invalid or because
     * the field did not exist in the source instantiation unit) the field is copied from the
     * template.
     * </ol>
     * 
     * @param toDoc
     * @param templateContainer
     * @param oldContainer
     * @throws XSLException
     */
    private static void promoteContainer(XMLDocument toDoc,
                                         XMLElement templateContainer,
                                         XMLElement oldContainer)
                                                                 throws XSLException,
                                                                 FesaDMSException {

        XMLNode newContainer = null;

        // timing-simulation starts empty instead of holding the template defaults, so only fields
        // found in the old instance end up in it.
        if (templateContainer.getNodeName().equalsIgnoreCase("timing-simulation")) {
            newContainer = (XMLNode) toDoc.createElement(templateContainer.getNodeName());
        } else {
            newContainer = (XMLNode) toDoc.importNode(templateContainer, true);
        }
        _logger.info("Created new node \'" + newContainer.getNodeName() + " having "
                     + newContainer.selectNodes("/*").getLength() + " fields.");

        // Copy attributes of the category from the old instantiation unit.
        NamedNodeMap attrs = oldContainer.getAttributes();
        // Attributes such as the category name are taken from the old container, so each promoted
        // occurrence keeps its identity.
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            ((XMLElement) newContainer).setAttribute(attr.getNodeName(), attr.getNodeValue());
            _logger.info("setting the attribute " + attr.getNodeName() + " to "
                         + attr.getNodeValue());
        }

        // Append the new node to the new document.

        toDoc.getDocumentElement().appendChild(newContainer);

        NodeList fields = templateContainer.selectNodes("*");

        // Iterate through all fields of this category.
        for (int i = 0; i < fields.getLength(); i++) {
            XMLNode templateVersionField = (XMLNode) fields.item(i);
            _logger.info("Processing field \'" + templateVersionField.getNodeName() + "\'.");
            // Get all fields for the name of the field in the old version.Repeating fields
            // can have multiple occurrences.
            NodeList oldVersionFieldList = oldContainer.selectNodes(templateVersionField
                    .getNodeName());
            // This is the template default for the field inside the new container. It is null for
            // timing-simulation or when the template lacks the field.
            XMLNode newVersionField = (XMLNode) newContainer
                    .selectSingleNode(templateVersionField.getNodeName());

            // Iterate through all the fields of this name.
            for (int j = 0; j < oldVersionFieldList.getLength(); j++) {
                XMLNode oldVersionField = (XMLNode) oldVersionFieldList.item(j);

                if (oldVersionField != null) {
                    _logger
                           .info("Found corresponding field in the source node: copying it into new node.");
                    XMLNode dup = (XMLNode) toDoc.importNode(oldVersionField, true);

                    // Set node.
                    if (newVersionField == null) {
                        newContainer.appendChild(dup);
                    } else {
                        // For repeating fields the source may have more or less elements than the
                        // target so differ here.
                        if (j < oldVersionFieldList.getLength() - 1) {
                            // Old document has more than the new one so insert before first default
                            // value.
                            newContainer.insertBefore(dup, newVersionField);
                        } else {
                            newContainer.replaceChild(dup, newVersionField);
                        }
                    }

                    _logger.info("Validating the new document.");
                    // Check the new document for correctness. Remove the imported section if not
                    // valid.
                    try {
                        // Each copied field is validated by reparsing a clone of the whole
                        // document against the new schema, which costs one full parse per field.
                        XMLDocument validateDoc = FesaXMLToolkit.cloneReparse(toDoc);
                        FesaXMLToolkit.validate(validateDoc, toDoc.getSchema());
                        _logger.info("New document is valid.");
                    } catch (FesaXMLException e) {
                        _logger
                               .warn("New document no longer valid. Possible cause: type mismatch between old and new field.");
                        _logger.info("Reverting to new field with default values.");
                        // The rejected copy is swapped back for the default, or removed when there
                        // was none. For repeated fields only the current occurrence is undone.
                        if (newVersionField != null) {
                            newContainer.replaceChild(newVersionField, dup);
                        } else {
                            newContainer.removeChild(dup);
                        }

                        // Verify document to undo damage of import.
                        try {
                            // If the document is still invalid after the revert, the damage came
                            // from earlier content, so promotion fails as a whole instead of
                            // saving an invalid unit.
                            XMLDocument validateDoc = FesaXMLToolkit
                                    .cloneReparse(toDoc);
                            FesaXMLToolkit.validate(validateDoc, toDoc.getSchema());
                            _logger.info("New document now valid again.");
                        } catch (FesaXMLException ex) {
                            String msg = "Unable to promote instance: unable to create a valid instantiation unit.";
                            _logger.error(msg);
                            throw new FesaDMSException(msg);
                        }
                    }
                } else {
                    _logger
                           .info("No corresponding source node: leaving the default values in the new node.");
                }
            }
        }
    }

    /**
     * Runs a fixed promotion and commits it. The connection is never rolled back or closed.
     */
    public static void main(String[] args) {
        try {
            Connection conn = FesaDBMSToolkit.getConnection();
            promote(conn, "psdsc05", "TestAllFesaTypes", 2, 3);
            conn.commit();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } catch (FesaDMSException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
