/*
 * Reads the login names of FESA super users from the fesa_superuser table and, when run from the
 * command line, prints them one per line. The connection and statement come from FesaDBMSToolkit
 * and are released through it in a finally block, so both are closed whether the query succeeds or
 * fails. main picks the action from the first argument. With no arguments it prints usage and
 * exits with status 1, and any first argument other than list_superusers does nothing.
 */
package cern.fesa.dms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * <p>Title: FesaDMSRoles </p>
 * <p>Description: Fesa Data Management SDK class to perform various operations on FESA super users
 *   </p>
 */

public class FesaDMSRoles
{
    
    private static Logger _logger = Logger.getLogger(FesaDMSRoles.class);

    /**
     * Reads the login names of all FESA super users, ordered by name.
     * @return list of login names
     */
    public static List getSuperUsers() throws FesaDMSException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            ArrayList result = new ArrayList();
            conn = FesaDBMSToolkit.getConnection();
            String sqlStmt = "select login_name from fesa_superuser order by login_name";
            stmt = conn.prepareStatement(sqlStmt);
	    ResultSet rset = stmt.executeQuery();
	    while (rset.next())
	        result.add(rset.getString(1));
            return result;
	}
        catch (SQLException e)
	{
	    // Only the message of the SQLException is carried into FesaDMSException; the original
	    // exception is not attached.
	    throw new FesaDMSException(e.getMessage());
	}                            
	finally
	{
	    // The statement is closed before its connection, and this runs on both the return path and
	    // the exception path.
	    FesaDBMSToolkit.closePreparedStatement(stmt);
	    FesaDBMSToolkit.closeConnection(conn);
	}
        
        
    }

    private static void doListSuperUsers()
    {
        try
        {
            ListIterator namesIter = getSuperUsers().listIterator();
            while (namesIter.hasNext())
            {
                String name = (String) namesIter.next();
                System.out.println(name);
            }
        }
        catch (FesaDMSException e)
        {
            // Prints the error, prints its stack trace and ends the process with status 1, so no
            // partial listing is followed by a normal exit.
            errorExit(e);
        }
    }
    
    
    
    private static void errorExit(Exception e)
    {
        System.out.println(e.getMessage());
        System.out.println("Stack trace:");
        e.printStackTrace();
        System.exit(1);
    }    
    
    private static void usage()
    {
        System.out.println("ARGS[list_superusers]: no arguments" );
        System.exit(1);
    }    
    

    public static void main(String[] args)
    {
        // usage ends the process, so args[0] below is never read from an empty array.
        if (args.length < 1)
	    usage();
	    
	if (args[0].equals("list_superusers"))
	    doListSuperUsers();
    
    }
}
