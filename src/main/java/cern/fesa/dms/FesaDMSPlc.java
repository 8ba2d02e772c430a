/*
 * Command-line tool and query helpers for PLC data in the FESA database. getPLCs and getPLCDevices
 * list PLC names, and the devices tied to one PLC, taken from device-instance rows whose field is
 * named plcName and typed hw-adrs. restore turns the fesa_ieplc rows of one class into a PLC-class
 * XML document. main sends "restore" to doRestore, which writes that document to a file, and
 * "plcgenlog" to printPLCGenerationLog, which prints the newest generation-log row per PLC and FEC
 * as comma-separated text. Each query opens its own connection and closes the statement and
 * connection in finally, and failures in the command paths end the process through errorExit.
 */
package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class FesaDMSPlc {

    /**
     * Writes the message and stack trace to standard output and exits with status 1, so callers
     * treat it as never returning.
     */
    private static void errorExit(Exception e) {
        System.out.println(e.getMessage());
        System.out.println("Stack trace:");
        e.printStackTrace();
        System.exit(1);
    }

    public static List getPLCs()
            throws FesaDMSException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            java.util.ArrayList result = new java.util.ArrayList();
            conn = FesaDBMSToolkit.getConnection(true);
            // The join to fesa_field keeps only plcName values whose declared field type is
            // hw-adrs, and distinct collapses devices sharing a PLC into one name. No matching
            // rows gives an empty list.
            stmt = conn.prepareStatement(
            "select distinct t.field_value from fesa_device_instance t, fesa_field v where t.classname = v.classname and t.version = v.version and t.field_name = v.field_name and v.field_type = \'hw-adrs\' and t.field_name = \'plcName\' ");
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

    public static List getPLCDevices(String plcName)
            throws FesaDMSException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            java.util.ArrayList result = new java.util.ArrayList();
            conn = FesaDBMSToolkit.getConnection(true);
            // Same join as getPLCs, filtered to one PLC name and returning the distinct device
            // names bound to it.
            stmt = conn.prepareStatement(
            "select distinct t.device_name from fesa_device_instance t, fesa_field v where t.classname = v.classname and t.version = v.version and t.field_name = v.field_name and v.field_type = \'hw-adrs\' and t.field_name = \'plcName\' and t.field_value = ? ");
            stmt.setString(1, plcName);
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

    public static XMLDocument restore(String ieplcClassName)
            throws FesaDMSException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = FesaDBMSToolkit.getConnection();
            // Rows are ordered by category, AQN first, then CMD, then CFG, and by seqnum within
            // each category. Any other datatype gets null from decode and so, under Oracle's
            // default ascending order, comes after CFG.
            stmt = conn.prepareStatement(
            "select trim(dataname) as name, seqnum as id, trim(dataformat) as data_type, datadim as data_dim, trim(datatype) as category from fesa_ieplc where trim(classname) = ? "
                    + "order by decode(trim(datatype), 'AQN', 1, 'CMD', 2, 'CFG', 3), seqnum"
            );
            stmt.setString(1, ieplcClassName);
            ResultSet rset = stmt.executeQuery();
            XMLDocument doc = null;
            Element root = null;
            while (rset.next()) {
                // The document is created only on the first row, so a class with no rows leaves
                // doc null and restore returns null, which doRestore reports as "Document not
                // found."
                if (doc == null) {
                    doc = new XMLDocument();
                    doc.setVersion("1.0");
                    doc.setEncoding("UTF-8");
                    root = doc.createElement("PLC-class");
                    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                    root.setAttribute("xsi:noNamespaceSchemaLocation", "");
                    root.setAttribute("name", ieplcClassName);
                    doc.appendChild(root);
                }
                Element plcField = doc.createElement("plc-field");
                plcField.setAttribute("name", rset.getString("name"));
                plcField.setAttribute("id", rset.getString("id"));
                plcField.setAttribute("data-type", rset.getString("data_type"));
                plcField.setAttribute("data-dim", rset.getString("data_dim"));
                plcField.setAttribute("category", rset.getString("category"));
                // Each row becomes one plc-field child, in query order, with every column copied
                // as a string attribute.
                root.appendChild(plcField);
            }
            if (doc != null) {
                doc = FesaXMLToolkit.cloneReparse(doc);
            }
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
    
    private static List getPLCGenerationLog()
            throws FesaDMSException {
        Connection conn = null;
        PreparedStatement stmt = null;
        // This order fixes both the heading line and the field order inside every data line.
        final String[] colnames = { "id", "plc_name", "address",
            "fec_name", "manufacturer", "type", "model", "protocol", "e_mail",
            "generated_classes", "generation_date", "fc", "used_memory" };
        StringBuffer heading = null;
        StringBuffer sellist = null;
        try {
            List result = new java.util.ArrayList();
            conn = FesaDBMSToolkit.getConnection();
            
            heading = new StringBuffer();
            sellist = new StringBuffer();
            String hsep = "";
            String csep = "";
            // The first pass appends no separator, and later passes use "," in the heading and
            // Oracle concatenation in the select list. With three columns this gives the heading
            // "id,plc_name,address" and the select list id||','||plc_name||','||address.
            for (int i = 0; i < colnames.length; ++i) {
                heading.append(hsep);
                heading.append(colnames[i]);
                sellist.append(csep);
                sellist.append(colnames[i]);
                hsep = ",";
                csep = "||\',\'||";
            }
            // The heading is the first list element, so it is printed before the data lines.
            result.add(heading.toString());

            // The subquery keeps, for each (plc_name, fec_name) pair, only the row with the
            // largest id, so each PLC/FEC pair yields at most one line. Both reads go through the
            // named database link.
            stmt = conn.prepareStatement("SELECT to_char(" + sellist.toString() + ") line "
                    + "  FROM plc_generation_log @UNICOS_AT_EDMSDB "
                    + " WHERE(plc_name,   fec_name,   id) IN "
                    + "      (SELECT plc_name, fec_name, MAX(id) "
                    + "       FROM plc_generation_log @UNICOS_AT_EDMSDB "
                    + "       GROUP BY plc_name, fec_name)");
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
    
    private static void printPLCGenerationLog() {
        try {
            ListIterator resIter = getPLCGenerationLog().listIterator();
            while (resIter.hasNext()) {
                String line = (String) resIter.next();
                System.out.println(line);
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        }
    }

    /**
     * Restores one class and writes it to the given path. Any failure, including a class with no
     * rows, ends the process with status 1.
     */
    private static void doRestore(String ieplcClassName, String xmlDocumentPath) {
        try {
            XMLDocument doc = restore(ieplcClassName);
            if (doc == null) {
                String msg = "Document not found.";
                errorExit(new FesaDMSException(msg));
            } else {
                // The output file is created or overwritten before the document is printed into
                // it.
                FileOutputStream out = new FileOutputStream(xmlDocumentPath);
                doc.print(out);
                out.close();
                System.out
                        .println("Successfully restored IEPLC configuration, wrote to file "
                                + xmlDocumentPath);
            }
        } catch (FesaDMSException e) {
            errorExit(e);
        } catch (FileNotFoundException e) {
            errorExit(e);
        } catch (IOException e) {
            errorExit(e);
        }
    }
    
    private static void usage() {
        // The first line goes to standard error and the rest to standard output, and the process
        // then exits with status 1.
        System.err.println("Usage: java FesaDMSPlc [restore|plcgenlog] ARGS...");
        System.out.println("ARGS[restore]: <IEPLC-class-name> <IEPLC-configuration-xml-out-file>");
        System.out.println("ARGS[plcgenlog]: no arguments");
        System.exit(1);
    }
   
    public static void main(String[] args) {
        // usage exits the process, so args[0] is read only when at least one argument exists.
        if (args.length < 1) {
            usage();
        }
        if (args[0].equals("restore")) {
            // restore needs both a class name and an output path. Arguments beyond the third are
            // ignored, as are any after "plcgenlog".
            if (args.length < 3) {
                usage();
            } else {
                doRestore(args[1], args[2]);
            }
        } else if (args[0].equals("plcgenlog")) {
            printPLCGenerationLog();
        } else {
            usage();
        }
    }
}
