/*
 * Stand-in for two packages of the Oracle server, which can't be had here, served to the H2
 * database as Java aliases (OracleDriver creates them):
 * - dbms_output: enable(size), put_line(line), and get_line, whose two OUT parameters (line,
 *   status: 0 for a line, 1 when the buffer is empty) come back as one row;
 * - runstats_pkg: rs_start, rs_middle and rs_stop(threshold) time two runs and report their
 *   elapsed times and ratio through dbms_output; there are no session statistics here, so the
 *   threshold only appears in the report.
 * The state is kept per H2 session.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

public class OracleBuiltins
{
    /** the output buffer of each session where dbms_output is enabled */
    private static Map _buffers = new HashMap();
    private static Map _limits = new HashMap();

    /** the start, middle and stop times of each session's runstats */
    private static Map _runstats = new HashMap();

    static void create(Connection h2) throws SQLException
    {
        String[] ddl = {
            "create schema if not exists dbms_output",
            "create schema if not exists runstats_pkg",
            "create alias if not exists dbms_output.enable for 'oracle.jdbc.driver.OracleBuiltins.enable'",
            "create alias if not exists dbms_output.put_line for 'oracle.jdbc.driver.OracleBuiltins.putLine'",
            "create alias if not exists dbms_output.get_line for 'oracle.jdbc.driver.OracleBuiltins.getLine'",
            "create alias if not exists runstats_pkg.rs_start for 'oracle.jdbc.driver.OracleBuiltins.rsStart'",
            "create alias if not exists runstats_pkg.rs_middle for 'oracle.jdbc.driver.OracleBuiltins.rsMiddle'",
            "create alias if not exists runstats_pkg.rs_stop for 'oracle.jdbc.driver.OracleBuiltins.rsStop'" };
        Statement stmt = h2.createStatement();
        try
        {
            for (int i = 0; i < ddl.length; i++)
                stmt.execute(ddl[i]);
        }
        finally
        {
            stmt.close();
        }
    }

    private static Object session(Connection conn) throws SQLException
    {
        Statement stmt = conn.createStatement();
        try
        {
            ResultSet rset = stmt.executeQuery("select session_id()");
            rset.next();
            return rset.getObject(1);
        }
        finally
        {
            stmt.close();
        }
    }

    public static synchronized void enable(Connection conn, int size) throws SQLException
    {
        Object session = session(conn);
        if (!_buffers.containsKey(session))
            _buffers.put(session, new ArrayList());
        _limits.put(session, Integer.valueOf(size));
    }

    public static synchronized void putLine(Connection conn, String line) throws SQLException
    {
        Object session = session(conn);
        List buffer = (List) _buffers.get(session);
        if (buffer == null)
            return;
        // Oracle rejects a line over 32767 bytes with ORU-10028; this stub checks no line length.
        int used = line == null ? 0 : line.length();
        for (int i = 0; i < buffer.size(); i++)
            used += buffer.get(i) == null ? 0 : ((String) buffer.get(i)).length();
        int limit = ((Integer) _limits.get(session)).intValue();
        if (used > limit)
            throw new SQLException("ORU-10027: buffer overflow, limit of " + limit + " bytes",
                                   "72000", 20000);
        // Unread lines stay buffered here after get_line; Oracle drops them at the next put once
        // get_line has been called.
        buffer.add(line);
    }

    public static synchronized ResultSet getLine(Connection conn) throws SQLException
    {
        SimpleResultSet row = new SimpleResultSet();
        row.addColumn("LINE", Types.VARCHAR, 32767, 0);
        row.addColumn("STATUS", Types.INTEGER, 10, 0);
        // H2 calls a function that gives a result set once more while preparing, for its columns.
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:"))
            return row;
        List buffer = (List) _buffers.get(session(conn));
        if (buffer == null || buffer.isEmpty())
            row.addRow(new Object[] { null, Integer.valueOf(1) });
        else
            row.addRow(new Object[] { buffer.remove(0), Integer.valueOf(0) });
        return row;
    }

    public static synchronized void rsStart(Connection conn) throws SQLException
    {
        _runstats.put(session(conn), new long[] { System.currentTimeMillis(), 0, 0 });
    }

    public static synchronized void rsMiddle(Connection conn) throws SQLException
    {
        times(conn)[1] = System.currentTimeMillis();
    }

    public static synchronized void rsStop(Connection conn, int threshold) throws SQLException
    {
        long[] times = times(conn);
        times[2] = System.currentTimeMillis();
        long run1 = (times[1] - times[0]) / 10;
        long run2 = (times[2] - times[1]) / 10;
        putLine(conn, "Run1 ran in " + run1 + " hsecs");
        putLine(conn, "Run2 ran in " + run2 + " hsecs");
        putLine(conn, run2 == 0 ? "run 1 ran in - % of the time (run 2 took no time)"
                : "run 1 ran in " + Math.round(100.0 * run1 / run2) + "% of the time");
        putLine(conn, "No session statistics to compare against the threshold of " + threshold);
    }

    private static long[] times(Connection conn) throws SQLException
    {
        long[] times = (long[]) _runstats.get(session(conn));
        if (times == null)
            throw new SQLException("ORA-06510: runstats_pkg.rs_start was not called", "72000",
                                   6510);
        return times;
    }
}
