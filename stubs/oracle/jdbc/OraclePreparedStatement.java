/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: binds an oracle.sql.ARRAY.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OraclePreparedStatement extends PreparedStatement
{
    void setARRAY(int parameterIndex, ARRAY array) throws SQLException;
}
