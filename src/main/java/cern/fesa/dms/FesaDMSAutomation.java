/*
 * Batch edits of FESA XML documents, run as visitors. main only runs transformMetamodelDocuments,
 * which passes a fresh instance to FesaDMSMetamodel.visitAllMetamodels so each metamodel document
 * goes through an XSLT stylesheet read from a fixed local path. instancesAddAccelerator instead
 * walks the instantiation units. visitFesaInstantiation selects units by class and FEC name and
 * visits their device instances, then saves the document only when visitDeviceInstance has set the
 * shared _changed flag. Caught failures in the metamodel pass end the JVM, while failures in the
 * instantiation pass are only printed.
 */
package cern.fesa.dms;

import cern.fesa.dms.instantiation.xml.DeviceInstance;
import cern.fesa.dms.instantiation.xml.DeviceInstanceVisitor;
import cern.fesa.dms.instantiation.xml.FesaInstantiation;
import cern.fesa.dms.instantiation.xml.FesaInstantiationException;
import cern.fesa.dms.instantiation.xml.FesaInstantiationVisitor;
import cern.fesa.dms.metamodel.xml.FesaMetamodel;
import cern.fesa.dms.metamodel.xml.FesaMetamodelVisitor;
import cern.fesa.dms.xml.FesaXMLException;
import cern.fesa.dms.xml.FesaXMLToolkit;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class FesaDMSAutomation
        implements FesaMetamodelVisitor,
                   DeviceInstanceVisitor,
                   FesaInstantiationVisitor {
    /**
     * Set by visitDeviceInstance, then read and cleared by visitFesaInstantiation, so one instance
     * must not visit two units at once. The finally block resets it so that a failed unit does not
     * cause the next unit to be saved.
     */
    private boolean _changed = false;

    FesaDMSAutomation() {
        super();
    }

    private static void transformMetamodelDocuments() {
        FesaDMSMetamodel.visitAllMetamodels(new FesaDMSAutomation());
    }

    public static void instancesAddAccelerator() {
        FesaDMSInstantiation.visitAllInstantiationUnits(new FesaDMSAutomation());
    }

    public void visitFesaInstantiation(FesaInstantiation fi) {
        // Only units whose class name is exactly LTIM and whose FEC is in the list below are
        // touched; List.contains uses equals, so matching is case-sensitive.
        List classnames =
            Arrays.asList(new String[] { "LTIM" });
        List fecnames        = Arrays.asList(new String[] { "dleiec",
                                                     "dleiim1",
                                                     "dleiim2",
                                                     "dleipow1",
                                                     "dleipow3",
                                                     "dleitim",
                                                     "dleitst1",
                                                     "psdsc03",
                                                     "psdsc04",
                                                     "psdsc05",
                                                     "psdsc13",
                                                     "psdsc15" });

        try {
            if (classnames.contains(new String(fi.getClassName())) &&
                fecnames.contains(new String(fi.getFECName()))) {
                System.out.println(fi.getClassName() +
                                   "/" +
                                   fi.getClassVersion() +
                                   "@" +
                                   fi.getFECName());

                // Each device instance goes through visitDeviceInstance, which sets _changed.
                fi.visitAllDeviceInstances(this);
                if (_changed) {
                    // The document is cloned and reparsed before being handed to
                    // FesaDMSInstantiation.save. Any of the three caught exception types is
                    // printed and not rethrown.
                    FesaDMSInstantiation.save(FesaXMLToolkit.cloneReparse((XMLDocument)fi.getDocument()));
                }
            }
        } catch (FesaDMSException e) {
            System.out.println(e.getMessage());
        } catch (FesaXMLException e) {
            System.out.println(e.getMessage());
        } catch (FesaInstantiationException e) {
            System.out.println(e.getMessage());
        } finally {
            _changed = false;
        }
    }

    public void visitDeviceInstance(DeviceInstance inst) {
        try {
            if (inst.getAccel() == null) {
                System.out.println("BEFORE name: " +
                                   inst.getName() +
                                   " tm_domain: " +
                                   inst.getTimingDomain() +
                                   " accel: " +
                                   inst.getAccel());
                // Derives the accelerator from the timing domain: NONE, in any letter case, gives
                // LEI, and any other domain is prefixed with TST, so CPS gives TSTCPS.
                String timingDomain = inst.getTimingDomain();
                if (timingDomain.equalsIgnoreCase("NONE"))
                    inst.setAccel("LEI");
                else
                    inst.setAccel("TST"+timingDomain);
                System.out.println("AFTER name: " +
                                   inst.getName() +
                                   " tm_domain: " +
                                   inst.getTimingDomain() +
                                   " accel: " +
                                   inst.getAccel());
            }

            // Reached for every instance whose accessors did not throw, including ones that
            // already had an accelerator, so a matched unit is saved once any of its instances is
            // visited, even if none was edited.
            _changed = true;
        } catch (FesaInstantiationException e) {
            System.out.println(e.getMessage());
        }
    }

    public void visitFesaMetamodel(FesaMetamodel fm) {
        try {
            Document doc = fm.getDocument();

            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The stylesheet path is fixed, so a missing file raises FileNotFoundException and,
            // through errorExit, ends the run at the first metamodel.
            Transformer        transformer = 
                tFactory.newTransformer(new StreamSource(new FileInputStream("c:/tmp/xslt/xform.xslt")));

            DOMSource        domSource = new DOMSource(doc);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The transform reads the metamodel's DOM through a DOMSource and writes the
            // serialized result into baos.
            transformer.transform(domSource, new StreamResult(baos));
        } catch (TransformerConfigurationException e) {
            FesaDMSAutomation.errorExit(e);
        } catch (TransformerException e) {
            FesaDMSAutomation.errorExit(e);
        } catch (FileNotFoundException e) {
            FesaDMSAutomation.errorExit(e);
        }
    }

    private static void errorExit(Exception e) {
        System.out.println(e.getMessage());
        System.out.println("Stack trace:");
        e.printStackTrace();
        // Exits with status 1, so no further documents are processed.
        System.exit(1);
    }

    public static void main(String[] args) {
        transformMetamodelDocuments();
    }
}
