/*
 * Command-line loader that parses a cycle-space XML document and writes it to the database. main
 * accepts only the save command with one argument. doSave opens that argument as a file or,
 * failing that, as a URL, parses it with the Oracle DOM parser and passes the document to save.
 * save feeds the document through CycleSpaceReader into a CycleSpaceDBMSBuilder on one connection
 * and commits. Any failure prints the error and exits with status 1.
 */
package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.timing.dbms.CycleSpaceDBMSBuilder;
import cern.fesa.dms.timing.xml.CycleSpace;
import cern.fesa.dms.timing.xml.CycleSpaceReader;
import cern.fesa.dms.timing.xml.FesaTimingException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.SAXException;

public class FesaDMSCycleSpace {

    public static void save(XMLDocument doc) throws FesaDMSException {
        Connection      conn = null;
        
        try {
            conn = FesaDBMSToolkit.getConnection(true);
            CycleSpaceReader reader = new CycleSpaceReader();
            reader.read(new CycleSpaceDBMSBuilder(conn), new CycleSpace(doc));
            conn.commit();
        } catch (SQLException e) {
            throw new FesaDMSException(e.getMessage());
        } catch (FesaTimingException e) {
            throw new FesaDMSException(e.getMessage());            
        } finally {
            // Rollback runs on every path. After a successful commit it has nothing left to undo,
            // and after a failure it discards the builder's partial writes. Its own errors are
            // ignored so that the connection still gets closed.
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e) {
            }
            FesaDBMSToolkit.closeConnection(conn);
        }

    }

    private static void doSave(String xmlDocumentUri) {
        InputStream is = null;
        try {
            is = new FileInputStream(xmlDocumentUri);
        } catch(FileNotFoundException e) {
            // A path that cannot be opened as a file is retried as a URL; if that also fails,
            // errorExit ends the JVM, so is is never null past this point.
            try {
                is = new URL(xmlDocumentUri).openStream();
            } catch (IOException ex) {
                FesaDMSCycleSpace.errorExit(ex);
            }
        }
        
        try {
            
            DOMParser domParser = new DOMParser();
            domParser.parse(is);
            XMLDocument doc = domParser.getDocument();
            FesaDMSCycleSpace.save(doc);
            System.out.println("Successfully saved cycle space from file " + xmlDocumentUri);
            
        } catch (FesaDMSException e) {
            FesaDMSCycleSpace.errorExit(e);
        } catch (SAXException e) {
            FesaDMSCycleSpace.errorExit(e);
        } catch (IOException e) {
            FesaDMSCycleSpace.errorExit(e);
        }
    }
    
    private static void errorExit(Exception e) {
        System.out.println(e.getMessage());
        e.printStackTrace();
        System.exit(1);
    }

    private static void usage() {
        System.err.println("Usage: java FesaDMSCycleSpace [save] ARGS...");
        System.out.println("ARGS[save]: <cycle-space-xml-in-file>");
        System.exit(1);
    }

    public static void main(String[] args) {
        // For example, "save cs.xml" calls doSave, while no arguments, an unknown command or a
        // missing file argument all print usage and exit with status 1.
        if (args.length < 1) usage();
        if (args[0].equals("save")) {
            if (args.length < 2) usage();
            else  doSave(args[1]);
        } else usage();
    }
}
