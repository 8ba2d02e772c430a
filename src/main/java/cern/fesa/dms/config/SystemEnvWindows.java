package cern.fesa.dms.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class SystemEnvWindows
    extends SystemEnv
{
    public static boolean isWinOS()
    {
        // Throws NullPointerException if os.name is unset.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows"))
        {
            return true;
        }
        else 
        {                        
            return false;
        }        
    }
                
    public SystemEnvWindows() throws IOException
    {
        initialize();    
    }
    
    protected void initialize() throws IOException
    {
        // each entry in separate line - KEY=VALUE (Windows)
        BufferedReader br = null;

        values = new Properties();
        Process p = null;
        Runtime r = Runtime.getRuntime();
        // Runs "set" in a child shell, so the listing reflects the environment the child inherits;
        // the process is destroyed once its listing is read.
        p = r.exec("cmd.exe /c set");

        try
        {
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));        
            // Multi-line variable values are split into separate entries, since each line is
            // parsed independently.
            readFromBuffer(br);        
        }
        finally
        {
            if (br != null)
                try { br.close(); } catch (Exception ex) {}
            p.destroy();
        }
    }
}
