/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: a collection value bound with
 * OraclePreparedStatement.setARRAY, which the stand-in binds as an H2 array.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY
{
    private ArrayDescriptor _descriptor;
    private Object[] _elements;

    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
        throws SQLException
    {
        _descriptor = descriptor;
        // Only object arrays are taken here; a primitive array throws ClassCastException, though
        // Oracle's ARRAY accepts one.
        _elements = (Object[]) elements;
    }

    public Object getArray() throws SQLException
    {
        return _elements;
    }
}
