/*
 * Issues the SQL that stores one instantiation unit and its parts, with one method per table, all
 * on the connection given at construction. Each method builds a parameterised statement whose
 * placeholder list comes from FesaDBMSToolkit.getQmarks. It then binds its arguments in column
 * order, logs the statement, executes it and closes it in a finally block. Insert methods demand
 * exactly one affected row, and any SQLException or other count becomes an
 * InstantiationDBMSException carrying only a message. Rows are keyed by server, class name and
 * version, plus the device name for device-level tables.
 */
package cern.fesa.dms.instantiation.dbms;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import com.javaunderground.jdbc.StatementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class InstantiationDBMSInserter {
	private static Logger _logger = 
		Logger.getLogger(InstantiationDBMSInserter.class);

	/**
	 * Shared by every statement; this class never commits, rolls back or closes it.
	 */
	private Connection _conn;
	
	public InstantiationDBMSInserter(Connection conn) {
		_conn = conn;
	}

	/**
	 * Removes the unit row for one server, class and version. The affected row count is not
	 * checked, so deleting nothing, as on a first build, is not an error.
	 */
	void deleteInstantiationUnit(String fecName, String className, 
		int classVersion) throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "delete fesa_instantiation_unit "
				+ "where fecname = ? and classname = ? and version= ? "; 

			// Obtained through StatementFactory, whose default debug level and formatter
			// FesaDBMSToolkit.getConnection sets; the string form logged before execution comes
			// from this statement.
			pstmt = StatementFactory.getStatement(_conn, dml);

			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);

			_logger.debug(pstmt.toString());
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			// Also reached when getStatement failed and pstmt is still null; the toolkit method
			// skips null and ignores close errors.
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		}
	}
	
	void insertInstantiationUnit(String fecName, String className, 
		int classVersion) throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_instantiation_unit "
				+ "(fecname, classname, version) values ("
				+ FesaDBMSToolkit.getQmarks(3) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);

			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);

			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				// Thrown inside the try, so the SQLException handler does not catch it and it
				// reaches the caller with this message; the finally block still closes the
				// statement.
				throw new InstantiationDBMSException(
					"Unable to insert an instantiation unit record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	/**
	 * seqno is stored as given; this method neither generates nor checks it.
	 */
	void insertTimingMapping(String fecName, String className, int classVersion,
		int seqno, String timingMappingName, String timingMappingType, 
		int timingMappingCode) throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_timing_mapping "
				+ "(fecname, classname, version, seqno, logical_event_or_group_name,"
				+ " timing_type, timing_code) values ("
				+ FesaDBMSToolkit.getQmarks(7) + ")";

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setInt(4, seqno);
			pstmt.setString(5, timingMappingName);
			pstmt.setString(6, timingMappingType);
			// The timing code is a primitive int, so this column always gets a value, unlike the
			// nullable code in the interrupt table.
			pstmt.setInt(7, timingMappingCode);

			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert a timing mapping record " 
					+ timingMappingName + ".");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	/**
	 * deviceName is the key that the later hardware address, field, interrupt and alarm rows of
	 * this device repeat.
	 */
	void insertDevice(String fecName, String className, int classVersion, 
		String deviceName, String scope, String accel, String timingDomain,
		boolean isMultiplexed, String description)
		throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_device (fecname, classname, version," +
				" device_name, field_scope, accelerator_name, timing_domain_name," +
				" is_mux, description) values ("
				+ FesaDBMSToolkit.getQmarks(9) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setString(4, deviceName);
			pstmt.setString(5, scope);
			pstmt.setString(6, accel);
			pstmt.setString(7, timingDomain);
			// The boolean is stored as the text "YES" or "NO", not as a number.
			pstmt.setString(8, isMultiplexed ? "YES" : "NO");
			pstmt.setString(9, description);

			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert a device instance record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	void insertHwAdrsField(String fecName, String className, int classVersion,
		String deviceName, int seqno, String type, Integer lun, Integer channel)
		throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_device_hw_address (fecname, classname,"
				+ " version, device_name, seqno, type, lun, channel) values ("
				+ FesaDBMSToolkit.getQmarks(8) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setString(4, deviceName);
			pstmt.setInt(5, seqno);
			pstmt.setString(6, type);

			// setInt cannot take null, so an absent lun is bound as SQL NULL of type NUMERIC;
			// channel below follows the same rule.
			if (lun != null) {
				pstmt.setInt(7, lun.intValue());
			} else {
				pstmt.setNull(7, Types.NUMERIC);
			}
			
			if (channel != null) {
				pstmt.setInt(8, channel.intValue());	
			} else {
				pstmt.setNull(8, Types.NUMERIC);
			}
			
			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert a hardware address field record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	/**
	 * Writes one name/value field row of a device for a context slot.
	 */
	void insertDeviceField(String fecName, String className, int classVersion,
		String deviceName, String contextSlotName, String fieldName, 
		String fieldValue) throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_device_field (fecname, classname," +
				" version, device_name, context_slot_name, field_name," +
				" field_value) values ("
				+ FesaDBMSToolkit.getQmarks(7) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setString(4, deviceName);
			// A null slot name falls back to the wildcard "*", the same value the builder passes
			// for plain fields.
			pstmt.setString(5, contextSlotName != null ? contextSlotName : "*");
			pstmt.setString(6, fieldName);
			pstmt.setString(7, fieldValue);
			
			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert a field (plain) record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	/**
	 * Stores either a timing-driven interrupt (type and code set) or a simulation-driven one
	 * (event name set); the builder fills one of these and leaves the other null.
	 */
	void insertInterruptField(String fecName, String className, int classVersion,
		String deviceName, String fieldName, String timingType, 
		Integer timingCode, String simulEventName) throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_device_interrupt_field (fecname,"
				+ " classname, version, device_name, field_name, timing_type,"
				+ " timing_code, simul_event_name) values (" 
				+ FesaDBMSToolkit.getQmarks(8) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setString(4, deviceName);
			pstmt.setString(5, fieldName);
			pstmt.setString(6, timingType);
			
			// A null timingCode is bound as SQL NULL of type NUMERIC, which is what the simulation
			// case in the builder passes.
			if (timingCode != null) {
				pstmt.setInt(7, timingCode.intValue());	
			} else {
				pstmt.setNull(7, Types.NUMERIC);
			}
			
			pstmt.setString(8, simulEventName);
			
			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert an interrupt field record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}

	void insertAlarmField(String fecName, String className, int classVersion,
		String deviceName, String alarmPropertyName, int priority)
		throws InstantiationDBMSException {
		PreparedStatement pstmt = null;
		
		try {
			String dml = "insert into fesa_device_alarm (fecname, classname," +
				" version, device_name, alarm_property_name, priority) values ("
				+ FesaDBMSToolkit.getQmarks(6) + ")"; 

			pstmt = StatementFactory.getStatement(_conn, dml);
			pstmt.setString(1, fecName);
			pstmt.setString(2, className);
			pstmt.setInt(3, classVersion);
			pstmt.setString(4, deviceName);
			pstmt.setString(5, alarmPropertyName);
			// Priority is a primitive int and is always bound, so this method cannot write a NULL
			// priority.
			pstmt.setInt(6, priority);
			
			_logger.debug(pstmt.toString());
			
			/*
			 * There should be just one row inserted.
			 */
			if (pstmt.executeUpdate() != 1) {
				throw new InstantiationDBMSException(
					"Unable to insert an alarm record.");
			}
		} catch (SQLException e) {
			throw new InstantiationDBMSException(e.getMessage());
		} finally {
			FesaDBMSToolkit.closePreparedStatement(pstmt);
		} 
	}
}
