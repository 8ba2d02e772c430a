/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: the older name of the Oracle
 * connection type, used by TestBatchUpdates.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
}
