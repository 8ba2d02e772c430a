package cern.fesa.dms.test;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads what PL/SQL wrote with dbms_output in this connection's session and prints it.
 */
public class DbmsOutput
{
	private CallableStatement _enableStmt;
	private CallableStatement _getLineStmt;

	public DbmsOutput(Connection conn) throws SQLException
	{
		_enableStmt = conn.prepareCall("begin dbms_output.enable(?); end;");
		_getLineStmt = conn.prepareCall("begin dbms_output.get_line(?, ?); end;");
		// Out parameters are registered once here and reused by every get_line call.
		_getLineStmt.registerOutParameter(1, Types.VARCHAR);
		_getLineStmt.registerOutParameter(2, Types.INTEGER);
	}

	/**
	 * Turns dbms_output on for the session, with a buffer of the given size.
	 */
	public void enable(int size) throws SQLException
	{
		_enableStmt.setInt(1, size);
		_enableStmt.executeUpdate();
	}

	/**
	 * Prints every line in the session's buffer, emptying it.
	 */
	public void show() throws SQLException
	{
		while (true)
		{
			// One call reads one line; the loop ends on the first nonzero status.
			_getLineStmt.executeUpdate();
			// status 0 means a line was read, 1 that the buffer is empty
			if (_getLineStmt.getInt(2) != 0)
				break;
			String line = _getLineStmt.getString(1);
			// A null line is printed as an empty line, not as "null".
			System.out.println(line == null ? "" : line);
		}
	}

	public void close() throws SQLException
	{
		_enableStmt.close();
		_getLineStmt.close();
	}
}
