package cern.fesa.dms.dbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The routines of the FESA database, fesa_util.get_global_device_name and
 * fesa_devices_sync_with_abc, as Java for the H2 database that stands for Oracle here
 * (src/main/sql/fesa_h2_routines.sql makes them aliases). The database hands in the connection
 * of the calling session.
 */
public class FesaDBMSRoutines {

	/**
	 * Returns the name of the class's global-data device stored for the FEC. A FEC without one
	 * gets the name <class>_<fec>, since the name goes to an XSLT parameter, which
	 * takes no null.
	 */
	public static String getGlobalDeviceName(Connection conn, String className, String fecName)
		throws SQLException {
		// Ordered by version descending and only the first row is read, so the newest version's
		// global device wins.
		PreparedStatement pstmt = conn.prepareStatement(
			"select device_name from fesa_device where classname = ? and fecname = ? "
			+ "and field_scope = 'global-data' order by version desc");
		try {
			pstmt.setString(1, className);
			pstmt.setString(2, fecName);
			ResultSet rset = pstmt.executeQuery();
			if (rset.next())
				return rset.getString(1);
			// E.g. class ClassG on FEC cfv-test-04 with no stored device gives
			// "ClassG_cfv-test-04".
			return className + "_" + fecName;
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Makes the devices table hold exactly the device-data devices of the unit: the class's other
	 * devices on that FEC go, new ones come in, and the rest get the unit's version, accelerator,
	 * timing domain and description. The devices table keeps FEC names in lower case; servername
	 * stays empty.
	 */
	public static void devicesSyncWithAbc(Connection conn, String className, int version,
		String fecName) throws SQLException {
		final String unitDevices = "select device_name from fesa_device where fecname = ? "
			+ "and classname = ? and version = ? and field_scope = 'device-data'";
		// The delete must run first. After it, every remaining row of the class on this FEC has a
		// match in the unit, so the update below never writes nulls into it. Values follow the
		// placeholders: lower(?) and classname, then the subquery's three.
		execute(conn, "delete from devices where fecname = lower(?) and classname = ? "
			+ "and devicename not in (" + unitDevices + ")",
			new Object[] { fecName, className, fecName, className, Integer.valueOf(version) });
		// Only this FEC's rows of the class are touched; the subquery pairs each row with the
		// unit's device of the same name.
		execute(conn, "update devices d set (install_classversion, accelerator, timing_domain, "
			+ "description) = (select f.version, f.accelerator_name, f.timing_domain_name, "
			+ "f.description from fesa_device f where f.fecname = ? and f.classname = ? "
			+ "and f.version = ? and f.field_scope = 'device-data' and f.device_name = d.devicename) "
			+ "where d.fecname = lower(?) and d.classname = ?",
			new Object[] { fecName, className, Integer.valueOf(version), fecName, className });
		// Skips any name already in devices under any FEC or class, so such a device is neither
		// duplicated nor moved here.
		execute(conn, "insert into devices (device_id, devicename, fecname, classname, "
			+ "install_classversion, accelerator, timing_domain, description) "
			+ "select device_id_seq.nextval, f.device_name, lower(f.fecname), f.classname, "
			+ "f.version, f.accelerator_name, f.timing_domain_name, f.description "
			+ "from fesa_device f where f.fecname = ? and f.classname = ? and f.version = ? "
			+ "and f.field_scope = 'device-data' "
			+ "and not exists (select 'x' from devices d where d.devicename = f.device_name)",
			new Object[] { fecName, className, Integer.valueOf(version) });
	}

	private static void execute(Connection conn, String dml, Object[] values)
		throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(dml);
		try {
			// Placeholders are 1-based; the values must match their number and order in the
			// statement.
			for (int i = 0; i < values.length; i++)
				pstmt.setObject(i + 1, values[i]);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}
}
