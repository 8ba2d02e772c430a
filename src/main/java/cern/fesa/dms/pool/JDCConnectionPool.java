package cern.fesa.dms.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A pool of connections to one database. Connections handed back are kept for reuse; the
 * ConnectionReaper it spawns asks it now and then to close those idle past the timeout.
 */
public class JDCConnectionPool {

	private Vector _connections = new Vector();
	private String _url;
	private String _user;
	private String _password;
	private final long _timeout = 60000; // 1 minute

	private static class PooledConnection {
		Connection _conn;
		boolean _inUse;
		long _lastUse;
	}

	public JDCConnectionPool(String url, String user, String password) {
		_url = url;
		_user = user;
		_password = password;
		ConnectionReaper reaper = new ConnectionReaper(this);
		reaper.setDaemon(true);
		reaper.start();
	}

	/**
	 * Hands out an idle connection of the pool, or a new one.
	 */
	public synchronized Connection getConnection() throws SQLException {
		PooledConnection pooled = null;
		for (Enumeration e = _connections.elements(); e.hasMoreElements();) {
			PooledConnection c = (PooledConnection) e.nextElement();
			if (!c._inUse) {
				pooled = c;
				break;
			}
		}
		if (pooled == null) {
			pooled = new PooledConnection();
			pooled._conn = DriverManager.getConnection(_url, _user, _password);
			_connections.addElement(pooled);
		}
		pooled._inUse = true;
		pooled._lastUse = System.currentTimeMillis();
		return pooled._conn;
	}

	public synchronized void returnConnection(Connection conn) {
		for (Enumeration e = _connections.elements(); e.hasMoreElements();) {
			PooledConnection c = (PooledConnection) e.nextElement();
			if (c._conn == conn) {
				c._inUse = false;
				c._lastUse = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Closes and drops the connections that have been idle longer than the timeout.
	 */
	public synchronized void reapConnections() {
		long stale = System.currentTimeMillis() - _timeout;
		for (int i = _connections.size() - 1; i >= 0; i--) {
			PooledConnection c = (PooledConnection) _connections.elementAt(i);
			if (!c._inUse && c._lastUse < stale) {
				_connections.removeElementAt(i);
				try {
					c._conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
