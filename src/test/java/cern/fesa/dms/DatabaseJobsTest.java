/*
 * Runs the database-only command-line jobs end to end. Each test calls ProgramSupport.run with a
 * job class and its words, then checks the Run's status and out, and often the stored rows through
 * ProgramSupport.rows. The database is built once for the class and loaded from rows.sql, and
 * every test works on that same state, so tests that need an exact row list first empty the table
 * or add their own rows. Some tests also call the jobs' static methods directly in this JVM.
 */
package cern.fesa.dms;

import static cern.fesa.dms.ProgramSupport.rows;
import static cern.fesa.dms.ProgramSupport.run;
import static cern.fesa.dms.ProgramSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.dms.dbms.FesaDBMSToolkit;
import cern.fesa.dms.test.TestBatchUpdates;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need only the database, run as their users run them.
 */
public class DatabaseJobsTest {

	/**
	 * read resolves these paths against the test JVM's working directory, so the tests expect to
	 * start from the project root.
	 */
	private static final String DB = "src/test/resources/db/";

	/**
	 * Names the database after this class and loads the fixture rows once, before any test runs.
	 */
	@BeforeClass
	public static void createDatabase() throws Exception {
		ProgramSupport.createDatabase("DatabaseJobsTest");
		sql(read(DB + "rows.sql"));
	}

	/**
	 * Reads the whole file with the platform's default charset; DesignJobsTest uses it too, which
	 * is why it is not private.
	 */
	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * Needs status 0 and the expected text anywhere in out, not a full match; the Run's toString
	 * is the failure message, so a failure shows the whole run.
	 */
	private static void assertRun(ProgramSupport.Run run, String expected) {
		assertEquals(run.toString(), 0, run.status);
		assertTrue(run.toString(), run.out.indexOf(expected) >= 0);
	}

	/**
	 * Splits on single spaces, so no argument may itself hold a space, and two spaces in a row
	 * would give an empty argument.
	 */
	private static String[] args(String line) {
		return line.split(" ");
	}

	/** J1 */
	@Test
	public void superUsersAreListedSorted() throws Exception {
		// The expected text holds both names in order, one per line, so it checks the sorting as
		// well: adam before zoe.
		assertRun(run(FesaDMSRoles.class, args("list_superusers")), "adam\nzoe\n");
	}

	/** J2, J3 */
	@Test
	public void cycleSpacesAreStoredEntryByEntry() throws Exception {
		// Emptied before each save so the row list shows only what this document stored.
		sql("delete from fesa_cycle_space");
		assertRun(run(FesaDMSCycleSpace.class, args("save " + DB + "cycle-space.xml")), "Successfully");
		// rows joins each row's columns with |; ordering by slot number puts ZERO (0) before TOF
		// (1).
		assertEquals(Arrays.asList(new String[] { "CPS|USER|ZERO|0", "CPS|USER|TOF|1" }),
			rows("select * from fesa_cycle_space order by context_slot_number"));
		sql("delete from fesa_cycle_space");
		// The same file saved through the timing job must give the same two entries, checked here
		// by count only.
		assertRun(run(FesaDMSTiming.class, args("save " + DB + "cycle-space.xml")), "Successfully");
		assertEquals(2, rows("select * from fesa_cycle_space").size());
	}

	/** J4: the LTIMs come from a saved unit, the PTIM-Vs from devices. */
	@Test
	public void timingMappingDocumentListsNetworkLtimsAndPtimVs() throws Exception {
		// The deployment is saved before the unit, since a unit of an undeployed class is refused,
		// as DatabaseRulesTest shows.
		assertRun(run(FesaDMSMetamodel.class, args("save src/test/resources/designs/LTIM-1.xml")), "Successfully");
		assertRun(run(FesaDMSDeployment.class, args("save " + DB + "fec-config.xml")), "Successfully");
		assertRun(run(FesaDMSInstantiation.class, args("save " + DB + "ltim-unit.xml")), "Successfully");
		File out = new File("target/timing-mapping.xml");
		assertRun(run(FesaDMSTiming.class,
			args("timing_mapping_doc ClassA 1 cfv-test-01 " + out)), "Successfully");
		String doc = read(out.getPath());
		// indexOf > 0 also rules out a match at the very start, where the XML declaration or root
		// element must come first.
		assertTrue(doc, doc.indexOf("<fesa-class class=\"ClassA\" version=\"1\" fec=\"cfv-test-01\"/>") > 0);
		assertTrue(doc, doc.indexOf("<telegram-network name=\"CTN\"/>") > 0);
		assertTrue(doc, doc.indexOf("<ltim name=\"LT.START\" code=\"101\"/>") > 0);
		assertTrue(doc, doc.indexOf("<ltim name=\"PTV1\" code=\"17\"/>") > 0);
		// For cfv-test-02 the job must write a telegram-network carrying a directory under /dsc
		// named after the FEC, not a network name.
		assertRun(run(FesaDMSTiming.class,
			args("timing_mapping_doc ClassA 1 cfv-test-02 " + out)), "Successfully");
		// Read again because the second run overwrote the same file.
		doc = read(out.getPath());
		assertTrue(doc, doc.indexOf("<telegram-network directory=\"/dsc/cfv-test-02\"/>") > 0);
	}

	/** J5, J7, J8, J9, J32 */
	@Test
	public void fecConfigurationIsSavedRestoredListedAndRead() throws Exception {
		File out = new File("target/fec-example.xml");
		assertRun(run(FesaDMSDeployment.class, args("example " + out)), "Successfully");
		assertTrue(read(out.getPath()).indexOf("<FEC-fesa-configuration") >= 0);

		assertRun(run(FesaDMSDeployment.class, args("save " + DB + "fec-config.xml")), "Successfully");
		File noName = new File("target/fec-no-name.xml");
		// Drops only the first fec-name attribute to make a document that the save must refuse
		// with status 1 and the message at the very start of out.
		Files.write(noName.toPath(), read(DB + "fec-config.xml").replaceFirst("fec-name=\"[^\"]*\"", "").getBytes());
		ProgramSupport.Run refused = run(FesaDMSDeployment.class, args("save " + noName));
		assertTrue(refused.toString(), refused.status == 1 && refused.out.startsWith("Empty FEC name"));
		assertRun(run(FesaDMSDeployment.class, args("list")), "cfv-test-01");
		// Restores into the file the example run wrote, overwriting it.
		assertRun(run(FesaDMSDeployment.class, args("restore cfv-test-01 " + out)), "Successfully");
		String doc = read(out.getPath());
		assertTrue(doc, doc.indexOf("fec-name=\"cfv-test-01\"") > 0);
		assertTrue(doc, doc.indexOf("<LTIM name=\"LTIM\" version=\"1\" deployment-option=\"shared-server-split\" startup=\"manual\"/>") > 0);

		// Static calls in this JVM; the expected list is in alphabetical order.
		assertEquals(Arrays.asList(new String[] { "cfv-test-01", "cfv-test-02", "psdsc05" }),
			FesaDMSDeployment.getValidFECNames());
		// Only cfv-test-01 deploys LTIM version 1, and with the option and startup that the
		// restore above printed.
		assertEquals(Arrays.asList(new String[] { "cfv-test-01" }), FesaDMSDeployment.getFECNames("LTIM", 1));
		assertEquals("shared-server-split", FesaDMSDeployment.getDeploymentOption("cfv-test-01", "LTIM", 1));
		assertEquals("manual", FesaDMSDeployment.getStartup("cfv-test-01", "LTIM", 1));
	}

	/** J7: a class still holding a unit can't leave the FEC, and nothing changes. */
	@Test
	public void aClassWithAUnitStaysDeployed() throws Exception {
		// Deploys ClassB on cfv-test-02 with a unit under it, so a configuration leaving ClassB
		// out must be refused.
		sql("insert into fesa_deployment values ('cfv-test-02', 1, 'ClassB', 1, 'single-process', 'manual');\n"
			+ "insert into fesa_instantiation values ('cfv-test-02', 'ClassB', 1, '<x/>')");
		File config = new File("target/fec-without-classb.xml");
		Files.write(config.toPath(), ("<FEC-fesa-configuration fec-name='cfv-test-02' fwk-version='2.10'>"
			+ "<ClassA name='ClassA' version='2' deployment-option='single-process' startup='manual'/>"
			+ "</FEC-fesa-configuration>").getBytes());
		ProgramSupport.Run run = run(FesaDMSDeployment.class, args("save " + config));
		// Status 1 marks the refusal; the message has to start out.
		assertEquals(1, run.status);
		assertTrue(run.out, run.out.startsWith("Can't delete deployment data: child instantiation record(s) found."));
		// Only ClassB/1 remains, and ClassA/2 from the refused document was not added either, so
		// the save changed nothing.
		assertEquals(Arrays.asList(new String[] { "ClassB|1" }),
			rows("select classname, version from fesa_deployment where fecname = 'cfv-test-02'"));
	}

	/** J10 */
	@Test
	public void plcClassDocumentIsRestoredOrNotFound() throws Exception {
		File out = new File("target/plcx.xml");
		// PLCX comes from the fixture rows.
		assertRun(run(FesaDMSPlc.class, args("restore PLCX " + out)), "Successfully");
		String doc = read(out.getPath());
		assertTrue(doc, doc.indexOf("<plc-field name=\"temp\" id=\"1\" data-type=\"float\" data-dim=\"1\" category=\"ana\"/>") > 0);
		assertTrue(doc, doc.indexOf("<plc-field name=\"level\" id=\"2\"") > 0);
		// An unknown class name gives the message at the start of out; the status is not checked
		// here.
		ProgramSupport.Run run = run(FesaDMSPlc.class, args("restore NOPE " + out));
		assertTrue(run.out, run.out.startsWith("Document not found."));
	}

	/** J11: the newest line of each PLC and FEC. */
	@Test
	public void plcGenerationLogShowsTheNewestLines() throws Exception {
		ProgramSupport.Run run = run(FesaDMSPlc.class, args("plcgenlog"));
		assertRun(run, "id,plc_name,address,fec_name,manufacturer,type,model,protocol,e_mail,"
			+ "generated_classes,generation_date,fc,used_memory\n");
		// Id 2 is plc1's newest line, so the older id 1 must not show; each check starts with a
		// newline so it matches only whole lines.
		assertTrue(run.out, run.out.indexOf("\n2,plc1,plc1.example,cfv-test-01,siemens,s7,300,tcp,a@b.c,ClassA,") > 0);
		assertTrue(run.out, run.out.indexOf("\n3,plc2,") > 0);
		assertTrue(run.out, run.out.indexOf("\n1,plc1") < 0);
	}

	/** J29 */
	@Test
	public void toolkitMainConnectsAndSleeps() throws Exception {
		ProgramSupport.Run run = run(FesaDBMSToolkit.class, new String[0]);
		// Compared in full, not by substring, so any extra output fails the test.
		assertEquals(run.toString(), "Connected - going to sleep\nWaking up\n", run.out);
	}

	/** J31 */
	@Test
	public void batchUpdatesInsertAndReport() throws Exception {
		// Emptied so the count below reflects this run alone.
		sql("delete from t1");
		ProgramSupport.Run run = run(TestBatchUpdates.class, args("1 300"));
		assertRun(run, "Run1 ran in ");
		assertTrue(run.out, run.out.indexOf("Time taken for inserting 10000 with a batch size of 300 = ") > 0);
		// The table ends with 20000 rows, twice the 10000 named in the timing line.
		assertEquals(Arrays.asList(new String[] { "20000" }), rows("select count(*) from t1"));
	}

	/** J35: the stored global device, else a name made from class and FEC. */
	@Test
	public void globalDeviceNameComesFromTheStoredUnit() throws Exception {
		// A deployment, a unit and one global-data device, all for cfv-test-03 only.
		sql("insert into fesa_deployment values ('cfv-test-03', 1, 'ClassG', 1, 'single-process', 'manual');\n"
			+ "insert into fesa_instantiation values ('cfv-test-03', 'ClassG', 1, '<x/>');\n"
			+ "insert into fesa_instantiation_unit values ('cfv-test-03', 'ClassG', 1);\n"
			+ "insert into fesa_device (fecname, classname, version, device_name, field_scope) "
			+ "values ('cfv-test-03', 'ClassG', 1, 'G.GLOBAL', 'global-data')");
		assertEquals("G.GLOBAL", FesaDMSDevices.getGlobalDeviceName("ClassG", "cfv-test-03"));
		// cfv-test-04 has no global-data device, so the expected name is class, underscore and
		// FEC.
		assertEquals("ClassG_cfv-test-04", FesaDMSDevices.getGlobalDeviceName("ClassG", "cfv-test-04"));
	}
}
