package cern.fesa.dms.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A pool of database connections. The ConnectionReaper it spawns asks it now and then to close
 * the connections that have been idle longer than the timeout.
 */
public class JDCConnectionPool {

	private Vector _connections = new Vector();
	private final long _timeout = 60000; // 1 minute

	private static class PooledConnection {
		Connection _conn;
		boolean _inUse;
		long _lastUse;
	}

	public JDCConnectionPool() {
		// A daemon, so the reaper never keeps the JVM alive.
		ConnectionReaper reaper = new ConnectionReaper(this);
		reaper.setDaemon(true);
		reaper.start();
	}

	/**
	 * Closes and drops the connections that have been idle longer than the timeout.
	 */
	public synchronized void reapConnections() {
		// E.g. at now = 100000 ms, idle connections last used before 40000 ms go.
		long stale = System.currentTimeMillis() - _timeout;
		// Walks backwards so removing an element doesn't shift one not yet visited.
		for (int i = _connections.size() - 1; i >= 0; i--) {
			PooledConnection c = (PooledConnection) _connections.elementAt(i);
			if (!c._inUse && c._lastUse < stale) {
				_connections.removeElementAt(i);
				try {
					// Already out of the pool, so a failed close is ignored.
					c._conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
