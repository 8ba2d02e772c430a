package cern.fesa.dms.config;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Title: DMSConfig
 * <p/>
 * Description: class will "read" configuration parameter from:
 * <p/>
 * - JVM property (fesa.xmlRoot),<br> - environment variable (FESA_VERSION),<br> -
 * otherwise use default value
 */

public class DMSConfig
{
    
    /** 
     * basic logging interface 
     */

    private static final Logger log = Logger.getLogger(DMSConfig.class);


    /** 
     * names of the properties and parts of the XML root 
     */

    private static final String JVM_PROP_FESA_XML_ROOT = "fesa.xmlRoot";
    /**
     * Unused; the environment is read through FESA_VERSION_ENV_VAR, which holds the same name.
     */
    private static final String OS_PROP_FESA_XML_ROOT = "FESA_VERSION";
    private static final String FESA_VERSION_ENV_VAR = "FESA_VERSION";
    private static final String FESA_XML_ROOT_PREFIX =
        "http://xmlroot.example/private/java/fesa/";
    private static final String FESA_XML_ROOT_SUFFIX = "/xml";
    private static final String DEFAULT_FESA_XML_ROOT =
        "http://xmlroot.example/private/java/fesa/CURRENT_RELEASE/xml";

    private static String _fesaXMLroot;

    /** 
     * singleton instance of dmsConfig. 
     */    

    private static DMSConfig _instance;

    /**
     * constructor default. Should be accessible only via getinstance(). 
     */
     
    private DMSConfig()
    {
        // Writes a static field from the constructor, so the root is fixed at first use and later
        // property or environment changes are ignored.
        _fesaXMLroot = retrieveFesaXMLroot();
    }

    /**
     * synchronized function, allows really only ONE unique instance in the VM. 
     * @return the singleton's instance. 
     */
    
    public static synchronized DMSConfig getInstance()
    {
        if (_instance == null)
        {
            // Redundant inside an already synchronized method, but harmless; the double check
            // means the constructor runs at most once.
            synchronized (DMSConfig.class) // protect from multi-threaded
                                           // access
            {
                if (_instance == null)
                {
                    _instance = new DMSConfig();
                }
            }
        }
        return _instance;
    }

    /**
     * Order of precedence: JVM property fesa.xmlRoot used verbatim, then FESA_VERSION wrapped in
     * prefix and suffix, then the default root.
     */
    private static String retrieveFesaXMLroot()
    {
        String xmlRoot = null;

        // attempt to get java VM Property
        xmlRoot = System.getProperty(JVM_PROP_FESA_XML_ROOT);

        if (xmlRoot != null)
        {
            return xmlRoot;
        }

        // attempt to get OS property - environment
        try
        {
            SystemEnv systemEnv = SystemEnv.getOSenv();
            xmlRoot = systemEnv.getValue(FESA_VERSION_ENV_VAR);
            if (xmlRoot != null)
            {
                // Example: FESA_VERSION=2.10 gives prefix + "2.10" + "/xml".
                return FESA_XML_ROOT_PREFIX + xmlRoot + FESA_XML_ROOT_SUFFIX;
            }
        }
        catch (Throwable t)
        {
            log.error("Unable to get OS properties", t);
        }

        return DEFAULT_FESA_XML_ROOT;
    }

    /**
     * Returns value of the dmsxmlroot property
     * 
     * @return String dmsXMLroot value
     */
    
    public static String getFesaXMLroot()
    {
        DMSConfig.getInstance();
        return _fesaXMLroot;
    }

    /**
     * Returns the user's clue of the Fesa version
     * 
     * @return String If he has none, returns the "default" version
     */    

    public static String getFesaVersion()
    {
        // Returned whenever FESA_VERSION is unset or the environment cannot be read; unrelated to
        // the default XML root.
        String defaultFesaVersion = "2.10";
        String fesaVersion = null;

        try
        {
            try
            {
                SystemEnv systemEnv = SystemEnv.getOSenv();
                fesaVersion = systemEnv.getValue(FESA_VERSION_ENV_VAR);
                if (fesaVersion != null)
                {
                    return fesaVersion;
                }
            }
            catch (IOException ioe)
            {
                log.error("Unable to get the value of FESA_VERSION: ", ioe);
            }
            return defaultFesaVersion;
        }
        catch (Throwable e)
        {
            return defaultFesaVersion;
        }
    }

    /**
     * Returns value of the Fesa Xml Root prefix
     * 
     * @return String prefix for the Fesa Xml Root
     */

    public static String getFesaXMLrootPrefix()
    {
        // The instance is created only for its side effects; the constant is returned regardless.
        DMSConfig.getInstance();
        return FESA_XML_ROOT_PREFIX;

    }

    /**
     * Returns value of the Fesa Xml Root suffix
     * 
     * @return String suffix for the Fesa Xml Root
     */    
    
    public static String getFesaXMLrootSuffix()
    {
        DMSConfig.getInstance();
        return FESA_XML_ROOT_SUFFIX;
    }
}
