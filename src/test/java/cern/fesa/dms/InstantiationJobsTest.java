/*
 * Drives the instantiation, promotion, PLC and automation jobs against one H2 database that is
 * built once for the whole class, checking both what the jobs print and the rows they leave
 * behind. The @BeforeClass step loads fixed rows, then saves six designs, three deployments and
 * six units, one of them a copy of the ClassA-1 unit moved to FEC cfv-test-02 with its devices
 * renamed to CC.DEV. Command-line jobs run in a child JVM through ProgramSupport.run, and the out
 * helper requires them to exit with 0. Other checks call the static methods directly, some through
 * a connection that the test commits or rolls back itself. Tests share and change the same rows,
 * so several put back what they delete, insert or alter.
 */
package cern.fesa.dms;

import static cern.fesa.dms.ProgramSupport.rows;
import static cern.fesa.dms.ProgramSupport.run;
import static cern.fesa.dms.ProgramSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.instantiation.xml.FesaInstantiation;
import cern.fesa.dms.instantiation.xml.FesaInstantiationVisitor;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The instantiation jobs, run as their users run them, on the units of src/test/resources/units
 * and src/test/resources/promote.
 */
public class InstantiationJobsTest {

	/**
	 * Paths below are relative to the working directory the tests run in.
	 */
	private static final String RES = "src/test/resources/";

	@BeforeClass
	public static void saveDesignsDeploymentsAndUnits() throws Exception {
		// The database must exist before anything is saved, since every save below writes into it.
		ProgramSupport.createDatabase("InstantiationJobsTest");
		// Fixed rows go in through plain SQL, ahead of the designs, deployments and units saved
		// through the program's own calls.
		sql(DatabaseJobsTest.read(RES + "db/rows.sql"));
		// Only saves made directly in this JVM see this user name; the child JVMs started by run
		// are not given this property.
		System.setProperty("user.name", "alice");
		// Designs are saved before the deployments and units that name their class and version.
		String[] designs = { "designs/ClassA-1", "designs/ClassA-2", "designs/ClassB-1",
			"designs/LTIM-1", "promote/TestAllFesaTypes-2", "promote/TestAllFesaTypes-3" };
		for (int i = 0; i < designs.length; i++)
			FesaDMSMetamodel.save(new File(RES + designs[i] + ".xml"));
		FesaDMSDeployment.save(parse(DatabaseJobsTest.read(RES + "db/fec-config.xml")));
		FesaDMSDeployment.save(parse(DatabaseJobsTest.read(RES + "promote/fec-psdsc05.xml")));
		// Places ClassA version 1 on cfv-test-02, so that the copied unit saved last has a
		// deployment for promoteCallsMoveTheUnit to move.
		FesaDMSDeployment.save(parse("<FEC-fesa-configuration fec-name='cfv-test-02' fwk-version='2.10'>"
			+ "<ClassA name='ClassA' version='1' deployment-option='single-process' startup='manual'/>"
			+ "</FEC-fesa-configuration>"));
		String[] units = { "db/ltim-unit", "units/ClassA-1", "units/ClassB-1", "promote/ltim-psdsc05",
			"promote/unit-psdsc05" };
		for (int i = 0; i < units.length; i++)
			FesaDMSInstantiation.save(parse(DatabaseJobsTest.read(RES + units[i] + ".xml")));
		// The dot is escaped so that only the literal text CA.DEV is replaced; CA.DEV1 becomes
		// CC.DEV1, which later tests select by its CC. prefix.
		FesaDMSInstantiation.save(parse(DatabaseJobsTest.read(RES + "units/ClassA-1.xml")
			.replaceAll("cfv-test-01", "cfv-test-02").replaceAll("CA\\.DEV", "CC.DEV")));
	}

	/**
	 * Parses a string into a DOM document without schema validation; validation is left to the
	 * calls under test.
	 */
	static XMLDocument parse(String xml) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(xml)));
		return parser.getDocument();
	}

	/**
	 * Serialises a document to text, so that tests can search restored units for expected
	 * elements.
	 */
	static String text(XMLDocument doc) throws Exception {
		java.io.StringWriter out = new java.io.StringWriter();
		doc.print(new java.io.PrintWriter(out));
		return out.toString();
	}

	/**
	 * Splits on single spaces, so no argument, including a file path, may contain a space.
	 */
	private static String[] args(String line) {
		return line.split(" ");
	}

	/**
	 * Runs FesaDMSInstantiation in its own JVM and fails with the status and output when the exit
	 * status is not 0; the returned text holds stdout and stderr together.
	 */
	private static String out(String line) throws Exception {
		ProgramSupport.Run run = run(FesaDMSInstantiation.class, args(line));
		assertEquals(run.toString(), 0, run.status);
		return run.out;
	}

	/** J19, J20: the example validates against the generated schema, with or without simulation. */
	@Test
	public void schemaAndExampleAgree() throws Exception {
		// Generated files go under target so they are not mixed with the test resources.
		File xsd = new File("target/ClassA-1.xsd");
		File example = new File("target/ClassA-1-example.xml");
		assertTrue(out("schema cfv-test-01 ClassA 1 " + xsd).indexOf("Successfully") >= 0);
		String schema = DatabaseJobsTest.read(xsd.getPath());
		// The generated schema must contain the text LT.START:101; checking for > 0 also rules out
		// a match at the very start.
		assertTrue(schema.indexOf("LT.START:101") > 0);
		assertTrue(out("example cfv-test-01 ClassA 1 " + example).indexOf("Successfully") >= 0);
		XMLDocument design = FesaDMSMetamodel.restore("ClassA", 1);
		// The example written by the job must validate against the design as restored from the
		// database.
		assertTrue(FesaDMSInstantiation.validateDocument(parse(DatabaseJobsTest.read(example.getPath())), design));
		// Passing true asks for the simulated variant; the returned stream is read whole and
		// decoded with the default charset.
		XMLDocument simulated = parse(new String(FesaDMSInstantiation.getExampleValidDocument("cfv-test-01",
			design, true).readAllBytes()));
		// The simulated example must hold exactly one timing-simulation element and still
		// validate.
		assertEquals(1, simulated.getElementsByTagName("timing-simulation").getLength());
		assertTrue(FesaDMSInstantiation.validateDocument(simulated, design));
		// Building the promote schema throws if it is not a usable schema, so reaching the end is
		// the check.
		new XSDBuilder().build(FesaDMSInstantiation.getSchemaForPromote("cfv-test-01", design), null);
	}

	/** J21: an invalid unit is refused with its messages; a valid one syncs the devices table. */
	@Test
	public void saveValidatesStoresAndSyncsDevices() throws Exception {
		// Called through run rather than out, because a refused save exits with status 1, which
		// out would treat as a failure.
		ProgramSupport.Run refused = run(FesaDMSInstantiation.class, args("save " + RES + "units/invalid-ClassA-1.xml"));
		assertEquals(1, refused.status);
		assertTrue(refused.out, refused.out.indexOf("Document is invalid:") >= 0);
		assertTrue(out("save " + RES + "units/ClassA-1.xml").indexOf("Successfully saved") >= 0);
		// rows prints SQL NULL as null, so CA.DEV2, which has no accelerator and timing domain
		// NONE, reads CA.DEV2|cfv-test-01|1|null|NONE.
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|cfv-test-01|1|CPS|CPS", "CA.DEV2|cfv-test-01|1|null|NONE" }),
			rows("select devicename, fecname, install_classversion, accelerator, timing_domain "
				+ "from devices where classname = 'ClassA' and fecname = 'cfv-test-01' order by devicename"));
	}

	/** J22, J23 */
	@Test
	public void restoreAndDelete() throws Exception {
		File out = new File("target/ClassB-1-unit.xml");
		// The restored unit file is kept so that the ClassB unit can be saved again once it has
		// been deleted.
		out("restore cfv-test-01 ClassB 1 " + out);
		assertTrue(DatabaseJobsTest.read(out.getPath()).indexOf("<device-instance name=\"CB.DEV1\">") > 0);
		assertTrue(out("delete cfv-test-01 ClassB").indexOf("Successfully deleted") >= 0);
		// Delete must clear the devices, fesa_instantiation and fesa_device rows of ClassB.
		assertEquals(new ArrayList(), rows("select devicename from devices where classname = 'ClassB'"));
		assertEquals(new ArrayList(), rows("select * from fesa_instantiation where classname = 'ClassB'"));
		assertEquals(new ArrayList(), rows("select * from fesa_device where classname = 'ClassB'"));
		// Saving the restored file puts ClassB back for the tests that still expect CB.DEV1.
		out("save " + out);
		assertEquals(1, rows("select devicename from devices where classname = 'ClassB'").size());
	}

	/** J24 */
	@Test
	public void shredAndRedeploy() throws Exception {
		// Removing the ClassA field rows and the CA.DEV2 device row means shred has to write the
		// fields again and redeploy_all has to recreate the device.
		sql("delete from fesa_device_field where classname = 'ClassA' and fecname = 'cfv-test-01';\n"
			+ "delete from devices where devicename = 'CA.DEV2'");
		out("shred " + RES + "units/ClassA-1.xml");
		// After shredding, the current field of CA.DEV1 is back at 1.25.
		assertEquals(Arrays.asList(new String[] { "1.25" }), rows("select field_value from fesa_device_field "
			+ "where device_name = 'CA.DEV1' and field_name = 'current'"));
		// shred_all lists the units it handled, so the TestAllFesaTypes unit must appear in its
		// output.
		assertTrue(out("shred_all").indexOf("TestAllFesaTypes") > 0);
		out("redeploy_all");
		// redeploy_all has recreated the CA.DEV2 row deleted above.
		assertEquals(1, rows("select devicename from devices where devicename = 'CA.DEV2'").size());
	}

	/** J25, J38 look-ups */
	@Test
	public void listingsAndLookUps() throws Exception {
		// Each full_list line has the form class/version/fec followed by a newline.
		assertTrue(out("full_list").indexOf("ClassA/1/cfv-test-01\n") >= 0);
		assertTrue(out("fecs").indexOf("cfv-test-01\n") >= 0);
		String classes = out("devices_at_fec cfv-test-01");
		assertTrue(classes, classes.indexOf("ClassA/1\n") >= 0 && classes.indexOf("LTIM/1\n") >= 0);
		// With automatic added, the LTIM class that the plain call lists no longer appears.
		assertTrue(out("devices_at_fec cfv-test-01 automatic").indexOf("LTIM") < 0);
		// The whole output is the accelerator name and one newline.
		assertEquals("CPS\n", out("accelerator_at_fec cfv-test-01"));
		assertTrue(out("device_info CA.DEV1").indexOf("class_name='ClassA' class_version='1' fec_name='cfv-test-01'") > 0);
		assertTrue(FesaDMSInstantiation.getDeviceClasses().contains("ClassB"));
		assertTrue(FesaDMSInstantiation.getClassVersions("LTIM").contains(Integer.valueOf(1)));
		assertTrue(FesaDMSInstantiation.getFECNames("ClassB", 1).contains("cfv-test-01"));
		assertEquals(1, FesaDMSInstantiation.getClassVersion("cfv-test-01", "ClassB"));
		assertEquals("cfv-test-01", FesaDMSInstantiation.getDeviceInfo("CB.DEV1").getFecName());
	}

	/** J26 */
	@Test
	public void validateAllMarksEachUnit() throws Exception {
		// The rows are written straight through SQL, bypassing the validation of save, so
		// validate_all has a unit with no device data to mark INVALID.
		sql("insert into fesa_deployment values ('cfv-test-09', 1, 'ClassB', 1, 'single-process', 'manual');\n"
			+ "insert into fesa_instantiation values ('cfv-test-09', 'ClassB', 1, "
			+ "'<instantiation-unit class=\"ClassB\" version=\"1\"><FEC-name>cfv-test-09</FEC-name></instantiation-unit>')");
		try {
			String out = out("validate_all");
			assertTrue(out, out.indexOf("ClassA/1@cfv-test-01 OK") >= 0);
			assertTrue(out, out.indexOf("ClassB/1@cfv-test-09 INVALID") >= 0);
		} finally {
			// Removes both inserted rows even when an assertion fails, so cfv-test-09 is not seen
			// by the other tests.
			sql("delete from fesa_instantiation where fecname = 'cfv-test-09';\n"
				+ "delete from fesa_deployment where fecname = 'cfv-test-09'");
		}
	}

	/**
	 * J27: a field that still validates is kept, one that does not falls back to the template's
	 * default; deployment, unit and devices move to the new version.
	 */
	@Test
	public void promoteMainMovesTheUnitToTheNewDesign() throws Exception {
		// Runs the promotion program with no arguments on the promote units, which are saved at
		// TestAllFesaTypes version 2, and expects exit status 0.
		ProgramSupport.Run run = run(FesaDMSPromote.class, new String[0]);
		assertEquals(run.toString(), 0, run.status);
		String unit = text(FesaDMSInstantiation.restore("psdsc05", "TestAllFesaTypes", 3));
		// Takes the text from TAFT.DEV1 up to TAFT.DEV2, so the checks that follow see DEV1's
		// fields only; this relies on DEV1 coming first in the restored unit.
		String dev1 = unit.substring(unit.indexOf("TAFT.DEV1"), unit.indexOf("TAFT.DEV2"));
		assertTrue(dev1, dev1.indexOf("<current value=\"1.25\"/>") > 0);
		assertTrue(dev1, dev1.indexOf("<Alarms priority=\"1\"/>") > 0);
		assertTrue(dev1, dev1.indexOf("<maxCurrent value=\"15.0\"/>") > 0);
		// The deployment row has moved to version 3.
		assertEquals(Arrays.asList(new String[] { "3" }), rows("select version from fesa_deployment where fecname = 'psdsc05' and classname = 'TestAllFesaTypes'"));
		// Both TestAllFesaTypes device rows now carry class version 3.
		assertEquals(Arrays.asList(new String[] { "3", "3" }), rows("select install_classversion from devices where classname = 'TestAllFesaTypes'"));
	}

	/** J36: to a version, and again to a template design, with and without a connection. */
	@Test
	public void promoteCallsMoveTheUnit() throws Exception {
		// Promotes the cfv-test-02 copy by version numbers, from 1 to 2; the unit and deployment
		// rows must both end at version 2.
		FesaDMSPromote.promote("cfv-test-02", "ClassA", 1, 2);
		assertEquals(Arrays.asList(new String[] { "2" }),
			rows("select version from fesa_instantiation where fecname = 'cfv-test-02'"));
		assertEquals(Arrays.asList(new String[] { "2" }),
			rows("select version from fesa_deployment where fecname = 'cfv-test-02'"));
		// Promotes a second time against the version 2 design, first through a connection whose
		// commit and close stay with the caller, then through the call that takes no connection.
		XMLDocument template = FesaDMSMetamodel.restore("ClassA", 2);
		Connection conn = FesaDBMSToolkit.getConnection();
		try {
			FesaDMSPromote.promote(conn, "cfv-test-02", "ClassA", 2, template);
			conn.commit();
		} finally {
			conn.close();
		}
		FesaDMSPromote.promote("cfv-test-02", "ClassA", 2, template);
		// The current value of 1.25 survives all three promotions.
		assertTrue(text(FesaDMSInstantiation.restore("cfv-test-02", "ClassA", 2)).indexOf("<current value=\"1.25\"/>") > 0);
		// Only the CC. devices of the copied unit are kept, and the list is sorted so that the
		// order in which definitions are returned does not matter: each of the two devices has
		// fault codes 1 to 3 at class version 2.
		List definitions = FesaDMSInstantiation.getAlarmDefinitions("CPS");
		List seen = new ArrayList();
		for (int i = 0; i < definitions.size(); i++) {
			FesaDMSAlarmDefinition d = (FesaDMSAlarmDefinition) definitions.get(i);
			if (d.getDeviceName().startsWith("CC."))
				seen.add(d.getDeviceName() + "|" + d.getClassVersion() + "|" + d.getFaultCode());
		}
		java.util.Collections.sort(seen);
		assertEquals(Arrays.asList(new String[] { "CC.DEV1|2|1", "CC.DEV1|2|2", "CC.DEV1|2|3",
			"CC.DEV2|2|1", "CC.DEV2|2|2", "CC.DEV2|2|3" }), seen);
	}

	/** A design saved again promotes the units of its class version. */
	@Test
	public void savingADesignPromotesItsUnits() throws Exception {
		// Writes a copy of the ClassB design with a double field gain, default 3.5, inserted at
		// the start of the first device-data element.
		File design = new File("target/ClassB-1-gain.xml");
		java.nio.file.Files.write(design.toPath(), DatabaseJobsTest.read(RES + "designs/ClassB-1.xml")
			.replaceFirst("<device-data>", "<device-data><field name=\"gain\"><scalar type=\"double\"/>"
				+ "<default>3.5</default></field>").getBytes());
		// A second user name is set for this save and put back in finally, so later direct saves
		// in this JVM run under the first name again.
		System.setProperty("user.name", "carol");
		try {
			// Saving the changed design promotes the ClassB unit on cfv-test-01, which then holds
			// gain at its default of 3.5.
			FesaDMSMetamodel.save(design);
			assertTrue(text(FesaDMSInstantiation.restore("cfv-test-01", "ClassB", 1)).indexOf("<gain value=\"3.5\"/>") > 0);
			// The original design is saved again so that other tests see ClassB version 1 without
			// gain.
			FesaDMSMetamodel.save(new File(RES + "designs/ClassB-1.xml"));
		} finally {
			System.setProperty("user.name", "alice");
		}
		// A category that the new design adds is taken from the template; rolled back after.
		Connection conn = FesaDBMSToolkit.getConnection();
		try {
			// Adds a global-data category with mode defaulting to 7; the restore goes through the
			// same uncommitted connection, and the rollback in finally leaves LTIM-1 as it was.
			FesaDMSMetamodel.save(conn, DatabaseJobsTest.read(RES + "designs/LTIM-1.xml")
				.replaceFirst("</device-data>", "</device-data><global-data><field name=\"mode\">"
					+ "<scalar type=\"int\"/><default>7</default></field></global-data>"));
			assertTrue(text(FesaDMSInstantiation.restore(conn, "cfv-test-01", "LTIM", 1)).indexOf("<mode value=\"7\"/>") > 0);
		} finally {
			conn.rollback();
			conn.close();
		}
	}

	/** J33, J34 */
	@Test
	public void plcsAndAlarmDefinitions() throws Exception {
		// The PLC names are compared as a whole list, order included.
		assertEquals(Arrays.asList(new String[] { "plc1", "plc2" }), FesaDMSPlc.getPLCs());
		List devices = FesaDMSPlc.getPLCDevices("plc2");
		// plc2 must hold CA.DEV2 and not CA.DEV1.
		assertTrue(devices.toString(), devices.contains("CA.DEV2") && !devices.contains("CA.DEV1"));
		List definitions = FesaDMSInstantiation.getAlarmDefinitions("CPS");
		List seen = new ArrayList();
		for (int i = 0; i < definitions.size(); i++) {
			FesaDMSAlarmDefinition d = (FesaDMSAlarmDefinition) definitions.get(i);
			if (d.getDeviceName().startsWith("CA."))
				seen.add(d.getDeviceName() + "|" + d.getAlarmPropertyName() + "|" + d.getFaultFieldName()
					+ "|" + d.getFaultFamily() + "|" + d.getFaultCode());
		}
		// Of the CA. devices, only CA.DEV1 has an alarm definition, with fault field overCurrent,
		// family ClassA_CPS and code 1.
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|Alarms|overCurrent|ClassA_CPS|1" }), seen);
	}

	/** J37 */
	@Test
	public void ltimsOfTheListedFecsGetAnAccelerator() throws Exception {
		// After the call, the two LTIM devices on psdsc05 get the accelerators TSTCPS and LEI,
		// while LT.START keeps CPS.
		FesaDMSAutomation.instancesAddAccelerator();
		assertEquals(Arrays.asList(new String[] { "LT.PS1|TSTCPS", "LT.PS2|LEI" }),
			rows("select devicename, accelerator from devices where fecname = 'psdsc05' "
				+ "and classname = 'LTIM' order by devicename"));
		assertEquals(Arrays.asList(new String[] { "LT.START|CPS" }),
			rows("select devicename, accelerator from devices where devicename = 'LT.START'"));
	}

	/** J38 visitAllInstantiationUnits, redeploy */
	@Test
	public void everyUnitIsVisitedAndRedeployed() throws Exception {
		// Declared final so that the anonymous visitor can add to it.
		final List seen = new ArrayList();
		FesaDMSInstantiation.visitAllInstantiationUnits(new FesaInstantiationVisitor() {
			public void visitFesaInstantiation(FesaInstantiation fi) {
				// The visitor method declares no checked exceptions, so a failing getter is
				// recorded in seen and shows up in the assertion message.
				try {
					seen.add(fi.getClassName() + "@" + fi.getFECName());
				} catch (Exception e) {
					seen.add(e.toString());
				}
			}
		});
		assertTrue(seen.toString(), seen.contains("ClassA@cfv-test-01") && seen.contains("LTIM@psdsc05"));
		// CB.DEV1 is deleted so that redeploy, given the unit restored through the same connection
		// and then committed, has to recreate its row.
		sql("delete from devices where devicename = 'CB.DEV1'");
		Connection conn = FesaDBMSToolkit.getConnection();
		try {
			FesaDMSInstantiation.redeploy(conn, FesaDMSInstantiation.restore(conn, "cfv-test-01", "ClassB", 1));
			conn.commit();
		} finally {
			conn.close();
		}
		assertEquals(1, rows("select * from devices where devicename = 'CB.DEV1'").size());
	}

	/** The rows a unit is shredded into. */
	@Test
	public void shreddedRowsFollowTheUnit() throws Exception {
		// The clause ends in order by, so each query adds its own sort columns and returns rows in
		// a fixed order.
		String where = " where fecname = 'cfv-test-01' and classname = 'ClassA' and version = 1 order by ";
		// The timing mappings come back in seqno order from 0 to 2.
		assertEquals(Arrays.asList(new String[] { "0|Tick|TIMER|1000", "1|CycleStart|LTIM|101", "2|HwEvent|CTIM|7" }),
			rows("select seqno, logical_event_or_group_name, timing_type, timing_code from fesa_timing_mapping"
				+ where + "seqno"));
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|1|ADC|1|3" }),
			rows("select device_name, seqno, type, lun, channel from fesa_device_hw_address" + where + "device_name"));
		// CA.DEV2 has no timing type or code, only a simulated event, so rows prints null for the
		// two missing columns.
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|hwTrigger|LTIM|101|null", "CA.DEV2|hwTrigger|null|null|SIM.TRIGGER" }),
			rows("select device_name, field_name, timing_type, timing_code, simul_event_name "
				+ "from fesa_device_interrupt_field" + where + "device_name"));
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|Alarms|2", "CA.DEV2|Alarms|0" }),
			rows("select device_name, alarm_property_name, priority from fesa_device_alarm" + where + "device_name"));
		// The global-data row has a device name built from the class and FEC names,
		// ClassA_cfv-test-01, next to the two device rows.
		assertEquals(Arrays.asList(new String[] { "CA.DEV1|device-data|CPS|CPS|YES", "CA.DEV2|device-data|null|NONE|NO",
			"ClassA_cfv-test-01|global-data|null|null|NO" }),
			rows("select device_name, field_scope, accelerator_name, timing_domain_name, is_mux from fesa_device"
				+ where + "device_name"));
		// Only the first four rows, ordered by device and then by field name, are compared; each
		// has the context slot *.
		assertEquals(Arrays.asList(new String[] { "*|current|1.25", "*|mode|LOCAL", "*|plcName|plc1", "*|samples|0.5 1.5 2.5 3.5" }),
			rows("select context_slot_name, field_name, field_value from fesa_device_field"
				+ where + "device_name, field_name").subList(0, 4));
		// The ClassB unit's status field is stored as 101.
		assertEquals(Arrays.asList(new String[] { "101" }), rows("select field_value from fesa_device_field "
			+ "where classname = 'ClassB' and field_name = 'status'"));
	}
}
