/*
 * Stand-in for the debuggable statement library (com.javaunderground.jdbc), which no registry
 * serves. getStatement gives a PreparedStatement that runs on the given connection; with debugging
 * on, its toString() is the SQL with each bound value put in for its '?', as the default
 * formatter writes it.
 */
package com.javaunderground.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StatementFactory
{
    private static DebugLevel _defaultDebug = DebugLevel.OFF;
    private static SqlFormatter _defaultFormatter = new OracleSqlFormatter();

    public static void setDefaultDebug(DebugLevel debug)
    {
        _defaultDebug = debug;
    }

    public static void setDefaultFormatter(SqlFormatter formatter)
    {
        _defaultFormatter = formatter;
    }

    public static PreparedStatement getStatement(Connection conn, String sql)
        throws SQLException
    {
        PreparedStatement stmt = conn.prepareStatement(sql);
        if (_defaultDebug != DebugLevel.ON)
            return stmt;
        return (PreparedStatement) Proxy.newProxyInstance(
            StatementFactory.class.getClassLoader(),
            new Class[] { PreparedStatement.class },
            new DebuggableStatement(stmt, sql, _defaultFormatter));
    }

    private static class DebuggableStatement implements InvocationHandler
    {
        private PreparedStatement _stmt;
        private String _sql;
        private SqlFormatter _formatter;
        private Map _values = new HashMap();

        DebuggableStatement(PreparedStatement stmt, String sql, SqlFormatter formatter)
        {
            _stmt = stmt;
            _sql = sql;
            _formatter = formatter;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (name.equals("toString") && args == null)
                return withValues();
            if (name.equals("clearParameters"))
                _values.clear();
            else if (name.startsWith("set") && args != null && args.length >= 2
                     && args[0] instanceof Integer)
                _values.put(args[0], name.equals("setNull") ? null : args[1]);
            try
            {
                return method.invoke(_stmt, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }

        private String withValues()
        {
            StringBuffer s = new StringBuffer();
            int param = 0;
            boolean quoted = false;
            for (int i = 0; i < _sql.length(); i++)
            {
                char c = _sql.charAt(i);
                if (c == '\'')
                    quoted = !quoted;
                if (c == '?' && !quoted)
                {
                    Integer key = new Integer(++param);
                    s.append(_values.containsKey(key) ? _formatter.format(_values.get(key)) : "?");
                }
                else
                    s.append(c);
            }
            return s.toString();
        }
    }
}
