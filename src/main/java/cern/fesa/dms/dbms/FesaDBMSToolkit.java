package cern.fesa.dms.dbms;

import cern.fesa.dms.FesaDMSException;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.OracleSqlFormatter;
import com.javaunderground.jdbc.StatementFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

/**
 * Static methods with Oracle specific database actions. Part of Fesa Database
 * Management System project.
 * 
 * Fesa Database Management System project facilitates central storage of Fesa
 * class definitions and equipment instantiation information.
 *  
 */
public class FesaDBMSToolkit {
	private static Logger _logger = 
		Logger.getLogger(FesaDBMSToolkit.class);
	
	public static final int NOT_FOUND = -1;
	
	/**
	 * Set up by the static block; when that fails, class initialisation fails with its cause.
	 */
	private static OracleDataSource _ods = null;
	
	/**
	 * Set up a cache of connections.
	 */
	static {
		URL oraprops = null;
		
		try {
			ClassLoader cl	= FesaDBMSToolkit.class.getClassLoader();
			oraprops = cl.getResource("oracle.properties");
			
			Properties props = new Properties();
			// Throws NullPointerException, which is not caught below, when oracle.properties is
			// not on the classpath; class initialisation then fails.
			InputStream in = oraprops.openStream();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			
			_ods = new OracleDataSource();
			_ods.setDriverType("thin");

			_ods.setURL(props.getProperty("jdbc_url"));
			_ods.setUser(props.getProperty("user"));
			_ods.setPassword(props.getProperty("password"));

			/*
			 * jdbc_url, user, password aren't valid properties for
			 * OracleDataSource.setConnectionCacheProperties()
			 */
			props.remove("jdbc_url");
			props.remove("user");
			props.remove("password");
			
			_ods.setConnectionCachingEnabled(true);
			_ods.setConnectionCacheProperties(props);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * Get connection to Oracle with debugging on.
	 * 
	 * @return {@link java.sql.Connection}
	 * @throws SQLException
	 */
	public static Connection getConnection() throws SQLException {
		return getConnection(true);
	}
	
	/**
	 * Get connection with SQL debugging. Auto commit is turned off.
	 * 
	 * @param debug	Currently ignored; SQL debugging is always turned on.
	 * @return {@link java.sql.Connection}
	 * @throws SQLException
	 */
	public static Connection getConnection(boolean debug) 
		throws SQLException {
       
		// These are static defaults, so each call changes statement debugging for the whole
		// process, not just this connection.
		StatementFactory.setDefaultDebug(DebugLevel.ON);
		StatementFactory.setDefaultFormatter(new OracleSqlFormatter());

		Connection conn = _ods.getConnection();
		// Callers own the transaction and must commit or roll back before closing; with caching
		// on, close hands the connection back to the cache.
		conn.setAutoCommit(false);
		
		return conn;
	}
	
	/**
	 * Close the given connection.
	 * 
	 * @param conn {@link java.sql.Connection} to close
	 * @throws FesaDMSException
	 */
	public static void closeConnection(Connection conn) 
		throws FesaDMSException {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			// Only clears the local parameter; the caller's reference still points at the closed
			// connection.
			conn = null;
		}
	}
	
	/**
	 * Convert given connection into Oracle specific connection so that Oracle
	 * specific methods are available. Mainly used for creation of CLOB from
	 * String.
	 * 
	 * @param conn {@link java.sql.Connection}
	 * @return {@link oracle.jdbc.OracleConnection}
	 * @throws FesaDMSException
	 */
	public static OracleConnection getOracleConnection(Connection conn) 
		throws FesaDMSException {
		// A null conn also fails this test and then throws NullPointerException while building the
		// message.
		if (!(conn instanceof OracleConnection)) {
			throw new FesaDMSException("Invalid connection type. " +
				"Needs OracleConnection. Has " +
				conn.getClass().getName() + ".");
		}
		
		return (OracleConnection) conn;
	}

	/**
	 * Creates a temporary character large object in the database that
	 * contains the given String. The content must consist of ASCII
	 * characters only. If creation fails, the temporary CLOB is freed.
	 * 
	 * @param conn Connection to the database
	 * @param content String to put into the CLOB
	 * @throws FesaDMSException
	 * @return CLOB
	 */
	public static CLOB getCLOB(Connection conn, String content) 
		throws FesaDMSException {
		CLOB clob = null;
		boolean clobValid = false;

		try {
			// Runs before any database work, so rejected content never allocates a temporary CLOB.
			allowOnlyAsciiCharacters(content);
		} catch (FesaDMSException e) {
			throw new FesaDMSException("Can't convert to CLOB: " +
				e.getMessage());
		}
		
		/*
		 * The returned CLOB object won't be good for anything
		 * without converting the connection to an OracleConnection.
		 */
		conn = getOracleConnection(conn);
		try {
			// Session duration means the CLOB lives until freed or the session ends; callers
			// should hand it to releaseCLOB once used.
			clob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION);

			/* CLOB must be put into open state. */
			clob.open(CLOB.MODE_READWRITE);
			Writer clobWriter = clob.setCharacterStream(0);
			
			clobWriter.write(content);
			clobWriter.flush();
			
			clobWriter.close();

			clob.close();
			
			// Set only after every write and close succeeded, so the finally block frees the CLOB
			// on any earlier failure.
			clobValid = true;

			return clob;
		} catch (FileNotFoundException e) {
			throw new FesaDMSException("Can't create CLOB: " +
				e.getMessage());
		} catch (IOException e) {
			throw new FesaDMSException("Can't create CLOB: " +
				e.getMessage());
		} catch (SQLException e) {
			throw new FesaDMSException("Can't create CLOB: " +
				e.getMessage());
		} finally {
			try {
				// On success the CLOB is returned unfreed and its ownership passes to the caller.
				if (!clobValid && (clob != null)) {
					System.out.println("clobValid: " + clobValid);
					System.out.println("clob: " + clob);
					clob.freeTemporary();
				}
			} catch (SQLException e1) {
			}
		}
	}
	
	/**
	 * Frees a CLOB from getCLOB; null is ignored and errors are swallowed, so it can be called
	 * from finally blocks.
	 */
	public static void releaseCLOB(CLOB clob) {
		try {
			if (clob != null)
				clob.freeTemporary();
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Return string with question marks separated by commas.
	 * 
	 * @param cnt Number of question marks to return.
	 * @return String
	 */
	public static String getQmarks(int cnt) {
		// Builds the placeholder list for an insert, e.g. cnt 3 gives "?, ?, ?"; zero or a
		// negative count returns null.
		if (cnt > 0) {
			StringBuffer qmarks = new StringBuffer("?");
		
			for (int i = 1; i < cnt; i++) {
				qmarks.append(", ?");
			}
		
			return qmarks.toString();
		}
		
		// Callers concatenating this into SQL would get the text "null", so only positive counts
		// are meaningful.
		return null;
	}

	/**
	 * Close the given statement, ignoring any error.
	 * 
	 * @param pstmt
	 */
	public static void closePreparedStatement(PreparedStatement pstmt) {
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Check that the string only contains ASCII characters. If it doesn't then
	 * exception is thrown. In addition the line number and column number (both
	 * one based) of the offending character is printed as part of the message.
	 * 
	 * @param s String to check for non-ASCII characters.
	 * @throws FesaDMSException
	 */
	private static void allowOnlyAsciiCharacters(String s) 
		throws FesaDMSException {
		try {
			StringReader in = new StringReader(s);
			int c;
			// -1 means no previous character, so the first character is counted at line 0.
			int c_prev = -1;
			int line = 0;
			int col = 0;

			while (true) {
				if ((c = in.read()) == -1) {
					/*
					 * No non-ASCII characters in the string.
					 */
					return;
				}

				// A new line begins after "\n", or after "\r" not followed by "\n", so "\r\n"
				// counts once. && binds tighter than ||, which gives exactly this grouping.
				if ((c_prev == '\n') || (c_prev == '\r') && (c != '\n')) {
					line++;
					col = 0;
				} else {
					col++;
				}
				c_prev = c;

				// Allowed are printable ASCII 32 to 126 plus tab, newline and carriage return; DEL
				// (127) and other controls are rejected.
				if (((c < ' ') || (c > 126)) && (c != '\t') 
					&& (c != '\n') && (c != '\r')) {
				    /*
				     * Found non-ASCII character at specified place.
				     */
					throw new FesaDMSException("non-ASCII character at "
						+ "line " + (line + 1) + ", column " + (col + 1));
				}
			}
		} catch (IOException e) {
			throw new FesaDMSException(e.getMessage());
		} 
	}

	/**
	 * Get the account name of the user that is executing this program. 
	 * 
	 * @return String
	 */
	public static String getUserAccountName() {
		return System.getProperty("user.name");
	}
	
	/**
	 * Defers constraint checks to commit, so rows can be inserted in any order within the
	 * transaction, since auto commit is off.
	 */
	public static void setConstraintsAllDeferred(Connection conn) 
		throws FesaDMSException {
		String dml = "set constraints all deferred";
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(dml);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new FesaDMSException(e.getMessage());
		} finally {
			closePreparedStatement(stmt);
		}
	}
	
	/**
	 * Standalone check that opens one cached connection with a 10 second TimeToLiveTimeout, then
	 * waits 60 seconds so the timeout can happen.
	 */
	public static void main(String[] args) {
		try {
			OracleDataSource ods = new OracleDataSource();
			
			ods.setMaxStatements(1);
			ods.setImplicitCachingEnabled(true);
			ods.setDriverType("thin");

			ods.setURL("jdbc:oracle:thin:@db-host.example:1521:dbco");
			ods.setUser("app_user");
			ods.setPassword("<PASSWORD>");

			Properties props = new Properties();
			
			props.setProperty("TimeToLiveTimeout", "10");
			
			ods.setConnectionCacheProperties(props);
			
			ods.getConnection();
			
			System.out.println("Connected - going to sleep");
			
			Thread.sleep(60000);
			
			System.out.println("Waking up");
		} catch (SQLException e) {
			System.err.println("**ERROR** " + e.getMessage());
		} catch (InterruptedException e) {
		}
	}
}
