/*
 * Stand-in for the Oracle JDBC driver, which can't be had here. It takes every jdbc:oracle: URL,
 * whatever host it names, and opens a connection to the one local H2 database, in its Oracle mode,
 * that stands for the server. Where that database lives is the system property oracle.stub.db
 * (an H2 database path), read when a connection opens; user and password are not checked.
 * Each connection runs the script oracle-session.sql where the classpath holds one (the session's
 * own objects), and finds Oracle's dbms_output and runstats_pkg (OracleBuiltins).
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    public static final String DB_PROPERTY = "oracle.stub.db";
    public static final String DEFAULT_DB = "./fesadb/fesa";
    private static final String SESSION_SCRIPT = "/oracle-session.sql";

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String db = System.getProperty(DB_PROPERTY, DEFAULT_DB);
        String init = "";
        if (OracleDriver.class.getResource(SESSION_SCRIPT) != null)
            init = ";INIT=RUNSCRIPT FROM 'classpath:" + SESSION_SCRIPT + "'";
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + db
            + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE" + init, "sa", "");
        OracleBuiltins.create(h2);
        return OracleStandIn.connection(h2);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
