/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: a callable statement of the
 * Oracle connection.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}
