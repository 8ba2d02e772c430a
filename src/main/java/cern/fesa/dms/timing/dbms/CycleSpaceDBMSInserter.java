/*
 * Inserts one row per call into fesa_cycle_space on a connection supplied by the caller, binding
 * domain, criterion, slot name and slot number. An SQL failure or a row count other than one is
 * reported as TimingDBMSException, and the statement is closed in the finally block on every path.
 */
package cern.fesa.dms.timing.dbms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.instantiation.dbms.InstantiationDBMSInserter;

import com.javaunderground.jdbc.StatementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CycleSpaceDBMSInserter {
	
	private static Logger _logger = Logger.getLogger(InstantiationDBMSInserter.class);
	
	private Connection _conn;
	
	public CycleSpaceDBMSInserter(Connection conn) {
		_conn = conn;
	}
		
	void insertEntry(
			String timingDomain,
			String multiplexingManager,
			String entry,
			int order) throws TimingDBMSException  {
		PreparedStatement pstmt = null;
		try {
			// The column list and the bound parameters 1 to 4 must stay in the same order; order
			// is stored as context_slot_number.
			String dml = 
				"insert into fesa_cycle_space (timing_domain_name, multiplexing_criterion, context_slot_name, context_slot_number) values (" + 
				FesaDBMSToolkit.getQmarks(4) + ")";
			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, timingDomain);
			pstmt.setString(2, multiplexingManager);
			pstmt.setString(3, entry);
			pstmt.setInt(4, order);
			// Logging the statement
			_logger.debug(pstmt.toString());
			// Insert was made if the number of rows affected is 1.
			if (pstmt.executeUpdate()!=1) {
				throw new TimingDBMSException("Unable to insert a device class field value record.");
			}
		} catch ( SQLException e ) {
			// Only the message is kept; the SQLException's cause and SQL state are dropped.
			throw new TimingDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}
	}		
}
