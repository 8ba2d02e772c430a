/*
 * Reads the process environment on Unix-like systems: initialize runs the env command and hands
 * its output, through a reader, to the inherited readFromBuffer, which fills a fresh values set.
 */
package cern.fesa.dms.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class SystemEnvUnix
    extends SystemEnv
{
    /**
     * Lower-cases os.name and looks for any of eight markers; "Mac OS X" becomes "mac os x", which
     * holds "mac", so it counts.
     */
    public static boolean isUnixOS()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("linux") >= 0 || os.indexOf("unix") >= 0 || os.indexOf("sunos") >= 0
            || os.indexOf("solaris") >= 0 || os.indexOf("aix") >= 0 || os.indexOf("hp-ux") >= 0
            || os.indexOf("bsd") >= 0 || os.indexOf("mac") >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public SystemEnvUnix() throws IOException
    {
        initialize();
    }

    protected void initialize() throws IOException
    {
        // each entry in separate line - KEY=VALUE (Unix)
        BufferedReader br = null;

        values = new Properties();
        Process p = null;
        Runtime r = Runtime.getRuntime();
        p = r.exec("env");

        try
        {
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            readFromBuffer(br);
        }
        finally
        {
            if (br != null)
                try { br.close(); } catch (Exception ex) {}
            // Runs even when reading fails; a close error is dropped so it cannot hide the first
            // one.
            p.destroy();
        }
    }
}
