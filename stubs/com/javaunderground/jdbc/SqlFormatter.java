/*
 * Stand-in for the debuggable statement library (com.javaunderground.jdbc), which no registry
 * serves: writes a bound value as an SQL literal.
 */
package com.javaunderground.jdbc;

public abstract class SqlFormatter
{
    public abstract String format(Object value);
}
