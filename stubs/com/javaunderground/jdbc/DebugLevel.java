/*
 * Stand-in for the debuggable statement library (com.javaunderground.jdbc), which no registry
 * serves: the debugging levels of StatementFactory.
 */
package com.javaunderground.jdbc;

public class DebugLevel
{
    public static final DebugLevel OFF = new DebugLevel();
    public static final DebugLevel ON = new DebugLevel();

    private DebugLevel()
    {
    }
}
