/*
 * Checks database rules from inside the test JVM, on a database of its own made once with no
 * fixture file. Connections come from FesaDBMSToolkit, and each test commits or rolls back itself.
 * config and deployed build FEC configuration documents in memory, so the save is exercised
 * without any file.
 */
package cern.fesa.dms;

import static cern.fesa.dms.ProgramSupport.rows;
import static cern.fesa.dms.ProgramSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.dms.dbms.FesaDBMSToolkit;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The rules under the database jobs: Oracle's error numbers as the code sees them, the deployment
 * merge and the devices sync.
 */
public class DatabaseRulesTest {

	@BeforeClass
	public static void createDatabase() throws Exception {
		ProgramSupport.createDatabase("DatabaseRulesTest");
	}

	/**
	 * Wraps the class elements in a configuration root for the given FEC, parsed with the Oracle
	 * DOM parser; fec-name goes unescaped into single quotes, so it must hold no quote.
	 */
	private static XMLDocument config(String fec, String classes) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader("<FEC-fesa-configuration fec-name='" + fec
			+ "' fwk-version='2.10'>" + classes + "</FEC-fesa-configuration>")));
		return parser.getDocument();
	}

	/**
	 * An element named after the class itself; deployed("ClassA", 1) gives <ClassA name='ClassA'
	 * version='1' deployment-option='single-process' startup='automatic'/>.
	 */
	private static String deployed(String name, int version) {
		return "<" + name + " name='" + name + "' version='" + version
			+ "' deployment-option='single-process' startup='automatic'/>";
	}

	@Test
	public void constraintErrorsCarryOracleNumbers() throws Exception {
		Connection conn = FesaDBMSToolkit.getConnection();
		try {
			// insert reports success as true on the first store and false on a duplicate of the
			// same device, instead of throwing.
			assertTrue(FesaDMSDevices.insert(conn, "DEV.1", "FEC-X", null, "ClassA", 1, null, null, null));
			assertFalse(FesaDMSDevices.insert(conn, "DEV.1", "FEC-X", null, "ClassA", 1, null, null, null));
			PreparedStatement stmt = conn.prepareStatement(
				"insert into fesa_instantiation (fecname, classname, version) values (?, ?, ?)");
			stmt.setString(1, "FEC-X");
			stmt.setString(2, "NotDeployed");
			stmt.setInt(3, 1);
			try {
				stmt.executeUpdate();
				fail("a unit of an undeployed class was stored");
			} catch (SQLException e) {
				// 2291 is Oracle's number for a missing parent key: NotDeployed has no deployment
				// on FEC-X.
				assertEquals(2291, e.getErrorCode());
			}
		} finally {
			// Rolls back so DEV.1 does not stay for the other tests.
			conn.rollback();
			conn.close();
		}
	}

	@Test
	public void savingAConfigurationDropsOnlyThatFecsMissingClasses() throws Exception {
		// fec-a first holds ClassA/1 and ClassB/1; the third save lists only ClassA/2, so fec-a
		// loses ClassB and moves ClassA to version 2, while fec-b's ClassB/1, saved in between,
		// stays.
		FesaDMSDeployment.save(config("fec-a", deployed("ClassA", 1) + deployed("ClassB", 1)));
		FesaDMSDeployment.save(config("fec-b", deployed("ClassB", 1)));
		FesaDMSDeployment.save(config("fec-a", deployed("ClassA", 2)));
		assertEquals(Arrays.asList(new String[] { "fec-a|ClassA|2", "fec-b|ClassB|1" }),
			rows("select fecname, classname, version from fesa_deployment "
				+ "where fecname like 'fec-%' order by fecname, classname"));
	}

	@Test
	public void syncMakesDevicesHoldTheUnitsDevices() throws Exception {
		// Unit ClassS/2 on FEC-S has two device-data devices and one global-data device; devices
		// already holds S.KEPT and S.GONE of ClassS and OTHER.1 of another class, all under the
		// lower-case fec-s.
		sql("insert into fesa_deployment values ('FEC-S', 1, 'ClassS', 2, 'single-process', 'manual');\n"
			+ "insert into fesa_instantiation values ('FEC-S', 'ClassS', 2, '<x/>');\n"
			+ "insert into fesa_instantiation_unit values ('FEC-S', 'ClassS', 2);\n"
			+ "insert into fesa_device (fecname, classname, version, device_name, field_scope, accelerator_name, timing_domain_name, description) values ('FEC-S', 'ClassS', 2, 'S.KEPT', 'device-data', 'SPS', 'SPS', 'kept');\n"
			+ "insert into fesa_device (fecname, classname, version, device_name, field_scope, accelerator_name, timing_domain_name, description) values ('FEC-S', 'ClassS', 2, 'S.NEW', 'device-data', 'LHC', 'LHC', 'new');\n"
			+ "insert into fesa_device (fecname, classname, version, device_name, field_scope) values ('FEC-S', 'ClassS', 2, 'S.GLOBAL', 'global-data');\n"
			+ "insert into devices (device_id, devicename, fecname, classname, install_classversion) values (device_id_seq.nextval, 'S.KEPT', 'fec-s', 'ClassS', 1);\n"
			+ "insert into devices (device_id, devicename, fecname, classname, install_classversion) values (device_id_seq.nextval, 'S.GONE', 'fec-s', 'ClassS', 1);\n"
			+ "insert into devices (device_id, devicename, fecname, classname, install_classversion) values (device_id_seq.nextval, 'OTHER.1', 'fec-s', 'ClassO', 1)");
		Connection conn = FesaDBMSToolkit.getConnection();
		try {
			// syncDevices leaves the commit to its caller, so the test commits here.
			FesaDMSDevices.syncDevices(conn, "FEC-S", "ClassS", 2);
			conn.commit();
		} finally {
			conn.close();
		}
		// S.GONE is gone, S.KEPT is updated to version 2 with the unit's values, S.NEW is added,
		// OTHER.1 is untouched, and S.GLOBAL never enters because it is global-data.
		assertEquals(Arrays.asList(new String[] {
			"OTHER.1|fec-s|ClassO|1|null|null|null",
			"S.KEPT|fec-s|ClassS|2|SPS|SPS|kept",
			"S.NEW|fec-s|ClassS|2|LHC|LHC|new" }),
			rows("select devicename, fecname, classname, install_classversion, accelerator, "
				+ "timing_domain, description from devices where fecname = 'fec-s' order by devicename"));
	}
}
