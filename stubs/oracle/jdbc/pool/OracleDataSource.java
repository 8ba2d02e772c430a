/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: the data source keeps what it is
 * set to and opens its connections through OracleDriver, on the local H2 database that stands for
 * the server, whatever URL, user and password it holds.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource
{
    private String _driverType;
    private String _url;
    private String _user;
    private String _password;
    private int _maxStatements;
    private boolean _implicitCachingEnabled;
    private boolean _connectionCachingEnabled;
    private Properties _connectionCacheProperties = new Properties();

    public OracleDataSource() throws SQLException
    {
    }

    public void setDriverType(String driverType)
    {
        _driverType = driverType;
    }

    public void setURL(String url)
    {
        _url = url;
    }

    public void setUser(String user)
    {
        _user = user;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public void setMaxStatements(int maxStatements) throws SQLException
    {
        _maxStatements = maxStatements;
    }

    public void setImplicitCachingEnabled(boolean enabled) throws SQLException
    {
        _implicitCachingEnabled = enabled;
    }

    public void setConnectionCachingEnabled(boolean enabled) throws SQLException
    {
        _connectionCachingEnabled = enabled;
    }

    public void setConnectionCacheProperties(Properties props) throws SQLException
    {
        _connectionCacheProperties = props;
    }

    public Connection getConnection() throws SQLException
    {
        Properties info = new Properties();
        if (_user != null)
            info.setProperty("user", _user);
        if (_password != null)
            info.setProperty("password", _password);
        // Only the URL, user and password are used. A URL that does not start with jdbc:oracle:
        // gives null, where Oracle throws.
        return new OracleDriver().connect(_url, info);
    }
}
