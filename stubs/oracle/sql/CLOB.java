/*
 * Stand-in for the Oracle JDBC driver, which can't be had here: a temporary character large
 * object kept in memory. Bound with setObject, a statement of the stand-in stores its text.
 */
package oracle.sql;

import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB
{
    public static final int DURATION_SESSION = 10;
    public static final int MODE_READWRITE = 1;

    private StringBuffer _text = new StringBuffer();

    private CLOB()
    {
    }

    public static CLOB createTemporary(Connection conn, boolean cache, int duration)
        throws SQLException
    {
        return new CLOB();
    }

    /**
     * Opening and closing mark a group of writes in Oracle; here every write goes straight to the
     * text.
     */
    public void open(int mode) throws SQLException
    {
    }

    public void close() throws SQLException
    {
    }

    /**
     * Writes from the given position on (1 is the first character; 0 is taken as 1), over what
     * stands there.
     */
    public Writer setCharacterStream(long pos) throws SQLException
    {
        final int start = (int) Math.max(pos - 1, 0);
        return new Writer()
        {
            private int _at = start;

            public void write(char[] cbuf, int off, int len)
            {
                while (_text.length() < _at)
                    _text.append(' ');
                int end = Math.min(_at + len, _text.length());
                _text.replace(_at, end, new String(cbuf, off, len));
                _at += len;
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
    }

    public void freeTemporary() throws SQLException
    {
        // Oracle frees the LOB, so later use fails; here the text is only emptied and stays
        // usable.
        _text.setLength(0);
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        int start = (int) pos - 1;
        return _text.substring(start, Math.min(start + length, _text.length()));
    }

    public long length() throws SQLException
    {
        return _text.length();
    }
}
