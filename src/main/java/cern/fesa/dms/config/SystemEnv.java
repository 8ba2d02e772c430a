/*
 * Reads the environment variables of the running OS into a Properties map and answers lookups from
 * it. The static factories choose a subclass by OS name. Each subclass has to create values and
 * fill it, for example through readFromBuffer with KEY=VALUE lines; until then the lookup methods
 * have no map to read. Variables without a value are stored with an empty string.
 */
package cern.fesa.dms.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

public class SystemEnv
{
    protected Properties values;

      
    public static SystemEnv getOSenv() throws IOException
    {
        // Any OS that is not Windows is handled by SystemEnvUnix, without checking that it really
        // is Unix.
        if (SystemEnvWindows.isWinOS())
            return new SystemEnvWindows();
               
        else
            return new SystemEnvUnix();
    }    
    
    /**
     * Unlike getOSenv, this checks both OS kinds. On an OS that is neither, it throws, naming the
     * os.name value.
     */
    public static SystemEnv getOSenvStrict() throws Exception
    {
        if (SystemEnvWindows.isWinOS())
        {
            return new SystemEnvWindows();
        }
        else if (SystemEnvUnix.isUnixOS())
        {
            return new SystemEnvUnix();
        }
        else
            throw new Exception("Unsupported OS (" + System.getProperty("os.name") + ")");    
    }
    

    protected SystemEnv()
    {
    }        
    
    /**
     * Needs values to be created beforehand. Each line is split at its first '=', so "A=b=c"
     * stores key A with value "b=c". A line without '=' becomes a key with value "". A repeated
     * key keeps the value from its last line.
     */
    protected void readFromBuffer(BufferedReader reader)
        throws IOException
    {
        String line;
        while( (line = reader.readLine()) != null)
        {
            int idx = line.indexOf('=');
            String key = null;
            String value = null;
            if (idx < 0)
            {
                key = line;
                value = "";
            }
            else
            {
                key = line.substring(0, idx);            
                value = line.substring(idx+1);
            }
            
            values.setProperty(key, value);
        }        
    }
    
    public Properties getProperties()
    {
        return values;
    }
    
    /**
     * Falls back to defaultValue only when the variable is absent. A variable present with an
     * empty value returns "".
     */
    public String getValue(String variableName, String defaultValue)
    {
        String value = values.getProperty(variableName);
        if (value != null)
        {
            return value;
        }
        else
        {
            // does not contain variable with specified name
            return defaultValue;
        }
    }
    
    public String getValue(String variableName)
    {
        return values.getProperty(variableName);
    }

    
    /**
     * True for variables read with an empty value as well.
     */
    public boolean hasVariable(String variableName)
    {
        return values.containsKey(variableName);
    }
}
