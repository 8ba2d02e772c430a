/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: Oracle update batching. After
 * setExecuteBatch(n), executeUpdate queues its rows and sends them together once n are queued,
 * returning the rows sent (0 while queuing); sendBatch sends what is still queued.
 */
package oracle.jdbc.driver;

import java.sql.SQLException;

public interface OraclePreparedStatement extends oracle.jdbc.OraclePreparedStatement
{
    void setExecuteBatch(int batchValue) throws SQLException;

    int sendBatch() throws SQLException;
}
