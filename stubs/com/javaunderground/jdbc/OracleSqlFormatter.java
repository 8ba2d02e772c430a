/*
 * Stand-in for the debuggable statement library (com.javaunderground.jdbc), which no registry
 * serves: Oracle literals, quoted strings with doubled quotes, NULL and plain numbers.
 */
package com.javaunderground.jdbc;

public class OracleSqlFormatter extends SqlFormatter
{
    public String format(Object value)
    {
        if (value == null)
            return "NULL";
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        StringBuffer s = new StringBuffer("'");
        String text = value.toString();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\'')
                s.append('\'');
            s.append(c);
        }
        return s.append('\'').toString();
    }
}
