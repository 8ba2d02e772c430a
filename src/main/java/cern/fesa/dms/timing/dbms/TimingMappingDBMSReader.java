/*
 * Read-only lookups of timing configuration for one front-end computer, each taking the FEC name
 * as its single bound parameter. Each method prepares its own statement on the shared connection,
 * closes it in a finally block even after returning, and rewraps SQL errors as TimingDBMSException
 * with only the message kept.
 */
package cern.fesa.dms.timing.dbms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import com.javaunderground.jdbc.StatementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TimingMappingDBMSReader {

	private static Logger _logger = Logger.getLogger(TimingMappingDBMSReader.class);
	
	private Connection _conn;
	
	public TimingMappingDBMSReader(Connection conn) {
		_conn = conn;
	}
	
	/**
	 * Returns a map with exactly two keys, tgm_network_name and directory. The outer join keeps a
	 * computer that has no telegram network, so its network name comes back null while directory
	 * is still filled.
	 */
	public Map getTelegramNetworkInfo(String fecName) throws TimingDBMSException  {
		PreparedStatement pstmt = null;
		try {
			String query = "select t.tgm_network_name, c.directory from computers c left outer join tgm_networks t on c.tgm_network_id = t.tgm_network_id where c.compname = " +
							FesaDBMSToolkit.getQmarks(1);
			pstmt = StatementFactory.getStatement(_conn, query);
			pstmt.setString(1, fecName);
			_logger.debug(pstmt.toString());
			ResultSet rset = pstmt.executeQuery();
			Map result = new HashMap();
			// Only the first matching row is read; any further rows for the same compname are
			// ignored.
			if (rset.next()) {
				String telegramNetworkName = rset.getString(1);
				result.put("tgm_network_name", telegramNetworkName);
				result.put("directory", rset.getString(2));
			} else {
				// An unknown computer gives the same two keys mapped to null, so callers cannot
				// tell it apart from a computer whose columns are null.
				result.put("tgm_network_name", null);
				result.put("directory", null);
			}
			return result;		
		} catch ( SQLException e ) {
			throw new TimingDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}
	}	
	
	/**
	 * Maps each LTIM device on the computer to its eqpNb field value, both as strings; no match
	 * gives an empty map.
	 */
	public Map getLtims(String fecName) throws TimingDBMSException  {
		PreparedStatement pstmt = null;
		try {
			String query = "select d.device_name name, f.field_value code from fesa_device d join fesa_device_field f on d.device_name = f.device_name where d.classname = 'LTIM' and f.field_name = 'eqpNb' and d.fecname = " +
							FesaDBMSToolkit.getQmarks(1);
			pstmt = StatementFactory.getStatement(_conn, query);
			pstmt.setString(1, fecName);
			_logger.debug(pstmt.toString());
			ResultSet rset = pstmt.executeQuery();
			Map result = new HashMap();
			// A device name appearing in two rows keeps the value of the last row read.
			while (rset.next()) {
				result.put(rset.getString(1), rset.getString(2));
			} 
			return result;		
		} catch ( SQLException e ) {
			throw new TimingDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}
	}	
	
	/**
	 * Same shape as getLtims, but reads PTIM-V devices from the devices table with gm_mbno as the
	 * code.
	 */
	public Map getPtimVs(String fecName) throws TimingDBMSException  {
		PreparedStatement pstmt = null;
		try {
			String query = "select d.devicename name, d.gm_mbno code from devices d where d.classname = 'PTIM-V' and d.fecname = " +
							FesaDBMSToolkit.getQmarks(1);
			pstmt = StatementFactory.getStatement(_conn, query);
			pstmt.setString(1, fecName);
			_logger.debug(pstmt.toString());
			ResultSet rset = pstmt.executeQuery();
			Map result = new HashMap();
			while (rset.next()) {
				result.put(rset.getString(1), rset.getString(2));
			} 
			return result;		
		} catch ( SQLException e ) {
			throw new TimingDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}	
	}
}
