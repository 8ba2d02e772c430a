/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: reads a column as oracle.sql.CLOB.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet
{
    CLOB getCLOB(int columnIndex) throws SQLException;
}
