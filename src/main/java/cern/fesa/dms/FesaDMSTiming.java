/*
 * Two command-line operations over the FESA timing data. "save" reads a cycle-space XML document
 * from a file path, or from a URL when no such file exists, parses it with the Oracle DOM parser
 * and writes it to the database: CycleSpaceReader walks a CycleSpace and drives a
 * CycleSpaceDBMSBuilder bound to one connection, which is committed at the end.
 * "timing_mapping_doc" reads the telegram network and local timing entries of one FEC through
 * TimingMappingDBMSReader, builds a DOM document and writes it to a file. Each public method opens
 * its own connection, closes it in finally and turns checked failures into FesaDMSException; the
 * command helpers print the error and exit with status 1.
 */
package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.timing.dbms.CycleSpaceDBMSBuilder;
import cern.fesa.dms.timing.dbms.TimingDBMSException;
import cern.fesa.dms.timing.dbms.TimingMappingDBMSReader;
import cern.fesa.dms.timing.xml.CycleSpace;
import cern.fesa.dms.timing.xml.CycleSpaceReader;
import cern.fesa.dms.timing.xml.FesaTimingException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FesaDMSTiming
{

    /**
     * Builds a timing-mapping root holding, in this order, a fesa-class element, a
     * telegram-network element and a local-timing element. For example, class MyClass version 3 on
     * fec01 gives fesa-class class="MyClass" version="3" fec="fec01". All database reads share the
     * one connection opened here.
     */
    public static Document createTimingMappingDoc(String fesaClassName, int fesaClassVersion, String fecName) throws FesaDMSException
    {
        Connection conn = null;
        
        try
        {
            conn = FesaDBMSToolkit.getConnection(true);  

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.newDocument();
            
            // Create the root element node
            Element root = document.createElement("timing-mapping");
            document.appendChild(root);

            Element fesaClass = document.createElement("fesa-class");
            root.appendChild(fesaClass);
            fesaClass.setAttribute("class", fesaClassName);
            fesaClass.setAttribute("version", Integer.toString(fesaClassVersion));
            fesaClass.setAttribute("fec", fecName);
            
                        
            TimingMappingDBMSReader timingMappingRdr = new TimingMappingDBMSReader(conn);
            Map tgmNetworkInfo = timingMappingRdr.getTelegramNetworkInfo(fecName);
            
            Element tgmNetwork = document.createElement("telegram-network");
            root.appendChild(tgmNetwork);
            // When the network name is null or equals "default" in any case (so "DEFAULT" counts
            // too), only a directory attribute taken from the same map is written. Otherwise only
            // the name attribute is written.
            String tgmNetworkName = (String) tgmNetworkInfo.get("tgm_network_name");
            if (tgmNetworkName == null || tgmNetworkName.equalsIgnoreCase("default"))
            {
                tgmNetwork.setAttribute("directory", (String) tgmNetworkInfo.get("directory"));
            }
            else
            {
                tgmNetwork.setAttribute("name", tgmNetworkName);
            }
                        
            // local-timing is appended even when both maps below are null, in which case it stays
            // empty.
            Element localTiming = document.createElement("local-timing");
            root.appendChild(localTiming);

            Map ltims = timingMappingRdr.getLtims(fecName);
            // Each map entry becomes one ltim element, with the key as name and the value as code.
            // Elements follow the map's iteration order.
            if (ltims != null)
            {
                Iterator i = ltims.entrySet().iterator();
                while(i.hasNext())
                {
                  Map.Entry entry = (Map.Entry)i.next();                                    
                  Element ltim = document.createElement("ltim");
                  localTiming.appendChild(ltim);
                  ltim.setAttribute("name", (String) entry.getKey());
                  ltim.setAttribute("code", (String) entry.getValue());
                }
              
            }
            

            // PtimV entries are written as ltim elements with the same name and code attributes,
            // after all entries from getLtims.
            Map ptimvs = timingMappingRdr.getPtimVs(fecName);
            if (ptimvs != null)
            {

                Iterator i = ptimvs.entrySet().iterator();
                while (i.hasNext())
                {
                    Map.Entry entry = (Map.Entry) i.next();
                    Element ltim = document.createElement("ltim");
                    localTiming.appendChild(ltim);
                    ltim.setAttribute("name", (String) entry.getKey());
                    ltim.setAttribute("code", (String) entry.getValue());
                }

            }
           
            
    
            return document;

       } catch (ParserConfigurationException e)
        {            
            // Parser configuration, timing and SQL failures are all reported as FesaDMSException
            // carrying only the original message.
            throw new FesaDMSException(e.getMessage());                    
        } catch (TimingDBMSException e)
        {
            throw new FesaDMSException(e.getMessage());
        } catch (SQLException e)
        {
            throw new FesaDMSException(e.getMessage());
 
        } finally
        {
            // Runs on every path. The returned document keeps no reference to the connection, so
            // closing it here does not affect the caller.
            FesaDBMSToolkit.closeConnection(conn);
        }
        
        
    }
    
    
    /**
     * Commit is reached only if the whole read through the builder finishes without an exception.
     * Any failure leaves the work uncommitted for the rollback below.
     */
    public static void save(XMLDocument doc) throws FesaDMSException
    {
        Connection conn = null;
        
        try
        {
            conn = FesaDBMSToolkit.getConnection(true);
            
            CycleSpaceReader reader = new CycleSpaceReader();
            CycleSpace cycleSpace = new CycleSpace(doc);
            
            reader.read(new CycleSpaceDBMSBuilder(conn), cycleSpace);                                                
            
            conn.commit();
        } catch (SQLException e)
        {
           throw new FesaDMSException(e.getMessage());
        }

        catch(FesaTimingException e)
        {
            throw new FesaDMSException(e.getMessage());
        }
        finally
        {
            // The rollback runs on every path. After a successful commit nothing is pending, so in
            // effect it only discards writes when an exception skipped the commit. A failing
            // rollback is ignored so that the connection is still closed.
            try
            {
                if (conn != null) 
                {
                    conn.rollback();
                }
            }
            catch (SQLException e)
            {
            }
            
            FesaDBMSToolkit.closeConnection(conn);        
        }
        
        
    }
    
    /**
     * Writes the generated timing-mapping document to the given path and reports the outcome. An
     * IO or data failure prints the error and exits with status 1.
     */
    private static void doTimingMappingDoc(String fesaClassName, int fesaClassVersion, String fecName, String xmlDocumentUri)
    {
        try
        {
            // The file is opened and truncated before the document is built, so a failure below
            // still leaves an empty or partial file.
            FileOutputStream out = new FileOutputStream(xmlDocumentUri);


            Document doc = createTimingMappingDoc(fesaClassName, fesaClassVersion, fecName);
            // Prints the tree under the root element into the file stream. The stream is then
            // closed so the output reaches the file.
            FesaXMLToolkit.display(doc.getDocumentElement(), new PrintStream(out));              
            out.close();
            System.out.println("Successfully restored instantiation data, wrote to file " 
                               + xmlDocumentUri);            
        }  catch (IOException e)
        {
            errorExit(e);
        }        
        catch (FesaDMSException e)
        {
            errorExit(e);
        }
        
    }
    
    
    /**
     * The argument is first tried as a local file name. Only on FileNotFoundException is it opened
     * as a URL, and if that also fails the process exits.
     */
    private static void doSave(String xmlDocumentUri)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(xmlDocumentUri);
        } catch (FileNotFoundException e)
        {
            try
            {
                is = new URL(xmlDocumentUri).openStream();
            } catch (IOException ex)
            {
                errorExit(ex);
            }
        }

        try
        {
            // Parsing, saving and reporting share one try block, so a SAX, IO or data error in any
            // of them ends the process with status 1 and prints no success message.
            DOMParser domParser = new DOMParser();
            domParser.parse(is);
            XMLDocument doc = domParser.getDocument();
            FesaDMSTiming.save(doc);
            System.out.println("Successfully saved cycle space from file "
                               + xmlDocumentUri);                    
        }
        catch (FesaDMSException e)
        {
            errorExit(e);
        } catch (SAXException e)
        {
            errorExit(e);
        } catch (IOException e)
        {
            errorExit(e);
        }

    }


    
    
    private static void errorExit(Exception e)
    {
        System.out.println(e.getMessage());
        e.printStackTrace();
        System.exit(1);
    }    
    
    
    /**
     * Prints the accepted arguments and ends the process with status 1.
     */
    private static void usage()
    {
        System.err.println("Usage: java FesaDMSCycleSpace [save] ARGS...");
        System.out.println("ARGS[save]: <cycle-space-xml-in-file>" );
        System.exit(1);                
    }    
    
    
    public static void main(String[] args)
    {
        // usage exits, so args[0] below is never read from an empty array.
        if (args.length < 1)
	    usage();
            
	if (args[0].equals("save"))
        {
           // save needs exactly one more argument, the XML path or URL. Extra arguments are
           // ignored.
           if (args.length < 2)
               usage();
           else
               doSave(args[1]);
        }
	else if ( args[0].equals("timing_mapping_doc"))
        {
            String fesaClassName;
            String fecName;
            String xmlDocumentUri;
            int fesaClassVersion;
            
            
            // Five arguments are required, for example: timing_mapping_doc MyClass 3 fec01
            // out.xml. Fewer makes the process exit through usage.
            if (args.length < 5)
                usage();
            else
            {
                try
                {
                    fesaClassName = args[1];
                    // NumberFormat in the default locale parses a leading number and intValue
                    // truncates it, so "3.7" gives 3 and "3abc" gives 3. Text with no leading
                    // number, such as "abc", throws ParseException.
                    fesaClassVersion = 
                        NumberFormat.getInstance().parse(args[2]).intValue();
                    fecName = args[3];
                    xmlDocumentUri = args[4];
                    doTimingMappingDoc(fesaClassName, fesaClassVersion, fecName, xmlDocumentUri);
                }
                catch (ParseException e)
                {
                    // The message is printed before usage because usage ends the process.
                    System.out.println("Class version must be an integer.");
                    usage();
                }
            }
        }
        else
            usage();
    
    }

    
}
