/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: the connection type that
 * FesaDBMSToolkit checks for. OracleDriver gives connections of this type, running on H2.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
