/*
 * Stand-in for the Oracle JDBC driver and server, which can't be had here. H2's connection,
 * statements and result sets are wrapped in proxies of the Oracle types the code casts to, and
 * the code's SQL gets Oracle's behaviour where H2 differs:
 * - an anonymous block "begin name(args); end;" runs as "call name(args)", and so does
 *   "{ ? = call name(args) }", whose first parameter is the function's result;
 * - a table read over a database link, "name @link", reads the local table of that name;
 * - the INSERT column list of a MERGE loses the target's alias, and so does the table of an
 *   INSERT, as H2 takes neither;
 * - a callable statement's OUT parameters are left out of the call, and the routine, an H2
 *   function, returns one row that holds them in their order;
 * - SQLExceptions carry Oracle's error numbers for the constraint errors the code tests;
 * - Oracle update batching (OraclePreparedStatement) and CLOB and ARRAY binding.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;

class OracleStandIn implements InvocationHandler
{
    private static final Pattern FUNCTION_CALL =
        Pattern.compile("(?is)\\s*\\{\\s*\\?\\s*=\\s*call\\s+(.*?)\\s*}\\s*");
    private static final Pattern DATABASE_LINK = Pattern.compile("\\s+@\\s*[A-Za-z]\\w*");
    private static final Pattern MERGE_INSERT =
        Pattern.compile("(?is)(\\bINSERT\\s*\\()([^)]*)\\)");
    private static final Pattern INSERT_ALIAS =
        Pattern.compile("(?is)(\\s*INSERT\\s+INTO\\s+[\\w.$]+)\\s+(?!VALUES\\b|SELECT\\b)[A-Za-z]\\w*\\s*\\(");
    private static final Pattern PLSQL_CALL =
        Pattern.compile("(?is)\\s*begin\\s+([\\w.$]+)\\s*(\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*");

    /** the wrapped H2 object; for a callable statement, its H2 connection */
    private Object _target;

    /** the statement that made a result set, or the connection of a statement */
    private Object _owner;

    /** a callable statement's SQL, its IN values by index and its OUT indexes */
    private String _callSql;
    private Map _in = new HashMap();
    private List _out = new ArrayList();
    private ResultSet _outRow;
    private PreparedStatement _call;
    private int _firstArgument = 1;

    private int _batchSize = 1;
    private int _queued;

    private OracleStandIn(Object target, Object owner)
    {
        _target = target;
        _owner = owner;
    }

    static Connection connection(Connection h2)
    {
        return (Connection) wrap(new OracleStandIn(h2, null), OracleConnection.class);
    }

    private static Object wrap(OracleStandIn handler, Class type)
    {
        return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
                                      new Class[] { type }, handler);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        try
        {
            if (name.equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(proxy));
            if (_callSql != null)
                return callable(method, args);
            if (_target instanceof Connection)
            {
                if (name.equals("prepareStatement"))
                {
                    args[0] = translate((String) args[0]);
                    return wrap(new OracleStandIn(method.invoke(_target, args), proxy),
                                OraclePreparedStatement.class);
                }
                if (name.equals("prepareCall"))
                {
                    OracleStandIn call = new OracleStandIn(_target, proxy);
                    Matcher function = FUNCTION_CALL.matcher((String) args[0]);
                    if (function.matches())
                    {
                        call._callSql = "call " + function.group(1);
                        call._firstArgument = 2;
                    }
                    else
                        call._callSql = translate((String) args[0]);
                    return wrap(call, OracleCallableStatement.class);
                }
                if (name.equals("createStatement"))
                    return wrap(new OracleStandIn(method.invoke(_target, args), proxy),
                                Statement.class);
            }
            if (_target instanceof Statement)
            {
                if (name.equals("getConnection"))
                    return _owner;
                if (name.equals("setARRAY"))
                {
                    ((PreparedStatement) _target).setObject(((Integer) args[0]).intValue(),
                                                           ((ARRAY) args[1]).getArray());
                    return null;
                }
                if (name.equals("setObject") && args[1] instanceof CLOB)
                    args[1] = text((CLOB) args[1]);
                if (name.equals("setExecuteBatch"))
                {
                    _batchSize = Math.max(((Integer) args[0]).intValue(), 1);
                    return null;
                }
                if (name.equals("sendBatch"))
                    return Integer.valueOf(sendBatch());
                // Queued rows go out only when the batch is full or on sendBatch; closing the
                // statement drops them here, while Oracle also sends them on close and on commit.
                if (name.equals("executeUpdate") && args == null && _batchSize > 1)
                {
                    ((PreparedStatement) _target).addBatch();
                    return Integer.valueOf(++_queued < _batchSize ? 0 : sendBatch());
                }
                if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch")))
                    args[0] = translate((String) args[0]);
            }
            if (_target instanceof ResultSet && name.equals("getCLOB"))
            {
                String text = ((ResultSet) _target).getString(((Integer) args[0]).intValue());
                return text == null ? null : clob(text);
            }
            Object result = method.invoke(_target, args);
            if (result instanceof ResultSet && !name.equals("unwrap"))
                return wrap(new OracleStandIn(result, proxy), OracleResultSet.class);
            return result;
        }
        catch (InvocationTargetException e)
        {
            throw oracleError(e.getCause());
        }
        catch (SQLException e)
        {
            throw oracleError(e);
        }
    }

    private int sendBatch() throws SQLException
    {
        if (_queued == 0)
            return 0;
        _queued = 0;
        int[] counts = ((PreparedStatement) _target).executeBatch();
        int sent = 0;
        for (int i = 0; i < counts.length; i++)
            sent += counts[i] == Statement.SUCCESS_NO_INFO ? 1 : counts[i];
        return sent;
    }

    /**
     * A callable statement collects its IN values and OUT indexes and runs at execute; its get
     * methods read the row of OUT values.
     */
    private Object callable(Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (name.equals("registerOutParameter"))
        {
            _out.add(args[0]);
            return null;
        }
        if (name.equals("clearParameters"))
        {
            _in.clear();
            return null;
        }
        if (name.startsWith("set") && args != null && args.length >= 2
            && args[0] instanceof Integer)
        {
            _in.put(args[0], name.equals("setNull") ? null : args[1]);
            return null;
        }
        if (name.startsWith("execute"))
            return execute(name);
        if (name.equals("close"))
        {
            closeCall();
            return null;
        }
        if (name.equals("getConnection"))
            return _owner;
        if (name.equals("toString"))
            return _callSql;
        if (name.equals("wasNull"))
            return Boolean.valueOf(_outRow.wasNull());
        if (name.startsWith("get") && args != null && args.length == 1
            && args[0] instanceof Integer && _outRow != null)
            return ResultSet.class.getMethod(name, new Class[] { int.class }).invoke(_outRow, new Object[] {
                Integer.valueOf(_out.indexOf(args[0]) + 1) });
        // Oracle's callable statement supports the other methods; here they throw.
        throw new SQLException("Not supported by the Oracle stand-in: " + name);
    }

    private Object execute(String name) throws SQLException
    {
        closeCall();
        String sql = _callSql;
        int open = sql.indexOf('(');
        int close = sql.lastIndexOf(')');
        List values = new ArrayList();
        if (open >= 0 && close > open)
        {
            // Each argument that is only '?' counts as a parameter; the OUT ones are left out.
            String[] callArgs = sql.substring(open + 1, close).split(",");
            StringBuffer kept = new StringBuffer();
            int param = _firstArgument - 1;
            for (int i = 0; i < callArgs.length; i++)
            {
                // An argument that is more than a lone '?', as in nvl(?, 0), is not counted, so
                // the values after it shift; Oracle binds every placeholder.
                if (callArgs[i].trim().equals("?"))
                {
                    Integer index = Integer.valueOf(++param);
                    if (_out.contains(index))
                        continue;
                    values.add(_in.get(index));
                }
                if (callArgs[i].trim().length() == 0)
                    continue;
                kept.append(kept.length() > 0 ? ", " : "").append(callArgs[i].trim());
            }
            sql = sql.substring(0, open + 1) + kept + sql.substring(close);
        }
        _call = ((Connection) _target).prepareStatement(sql);
        for (int i = 0; i < values.size(); i++)
            _call.setObject(i + 1, values.get(i));
        boolean isResult = _call.execute();
        if (!_out.isEmpty())
        {
            _outRow = _call.getResultSet();
            if (_outRow == null || !_outRow.next())
                throw new SQLException("No OUT values from " + _callSql);
        }
        if (name.equals("executeUpdate"))
            return Integer.valueOf(0);
        return Boolean.valueOf(isResult);
    }

    private void closeCall() throws SQLException
    {
        if (_call != null)
            _call.close();
        _call = null;
        _outRow = null;
    }

    /**
     * The code's SQL as H2 runs it.
     */
    static String translate(String sql)
    {
        Matcher m = PLSQL_CALL.matcher(sql);
        if (m.matches())
            return "call " + m.group(1) + "(" + (m.group(3) == null ? "" : m.group(3)) + ")";
        // This also strips " @name" inside string literals, which Oracle leaves as written.
        sql = DATABASE_LINK.matcher(sql).replaceAll("");
        m = INSERT_ALIAS.matcher(sql);
        if (m.lookingAt())
            sql = m.group(1) + " (" + sql.substring(m.end());
        if (sql.trim().regionMatches(true, 0, "MERGE", 0, 5))
        {
            m = MERGE_INSERT.matcher(sql);
            if (m.find())
                sql = sql.substring(0, m.start(2))
                    + m.group(2).replaceAll("\\b[A-Za-z_]\\w*\\.", "") + sql.substring(m.end(2));
        }
        return sql;
    }

    /**
     * H2's constraint errors with the error numbers that Oracle gives them.
     */
    private static Throwable oracleError(Throwable e)
    {
        if (!(e instanceof SQLException) || e instanceof BatchUpdateException)
            return e;
        SQLException h2 = (SQLException) e;
        String ora;
        switch (h2.getErrorCode())
        {
        case 23505:
            ora = "ORA-00001: unique constraint violated";
            break;
        case 23503:
            ora = "ORA-02292: integrity constraint violated - child record found";
            break;
        case 23506:
            ora = "ORA-02291: integrity constraint violated - parent key not found";
            break;
        // Other errors keep H2's codes and messages here, not Oracle's ORA numbers.
        default:
            return e;
        }
        SQLException oracle = new SQLException(ora + "\n" + h2.getMessage(), h2.getSQLState(),
                                               Integer.parseInt(ora.substring(4, 9)));
        oracle.initCause(h2);
        return oracle;
    }

    private static String text(CLOB clob) throws SQLException
    {
        return clob.getSubString(1, (int) clob.length());
    }

    private CLOB clob(String text) throws SQLException
    {
        CLOB clob = CLOB.createTemporary(null, true, CLOB.DURATION_SESSION);
        try
        {
            java.io.Writer writer = clob.setCharacterStream(1);
            writer.write(text);
            writer.close();
        }
        catch (java.io.IOException e)
        {
            throw new SQLException(e.getMessage());
        }
        return clob;
    }
}
