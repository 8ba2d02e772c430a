/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: names the SQL collection type of
 * an ARRAY.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
    private String _typeName;

    private ArrayDescriptor(String typeName)
    {
        _typeName = typeName;
    }

    public static ArrayDescriptor createDescriptor(String typeName, Connection conn)
        throws SQLException
    {
        // Any type name is taken here; Oracle looks it up on the connection and throws when no
        // such type exists.
        return new ArrayDescriptor(typeName);
    }
}
