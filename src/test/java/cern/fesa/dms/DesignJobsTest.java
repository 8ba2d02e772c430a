/*
 * Runs the design jobs end to end against one database, built once, loaded with the fixture rows,
 * and holding three designs saved as alice. Each test runs a job through ProgramSupport.run,
 * choosing the user with a user.name option where roles matter, and checks out, the status or the
 * stored rows. Tests share and sometimes change that state, so a test that alters a stored design
 * or adds a class puts things back in a finally block, since other tests count exactly three
 * designs. A few tests call FesaDMSMetamodel's static methods directly.
 */
package cern.fesa.dms;

import static cern.fesa.dms.ProgramSupport.rows;
import static cern.fesa.dms.ProgramSupport.run;
import static cern.fesa.dms.ProgramSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.dms.metamodel.xml.FesaMetamodel;
import cern.fesa.dms.metamodel.xml.FesaMetamodelVisitor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import oracle.xml.parser.v2.XMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;

import xmlroot.XmlRootServer;

/**
 * The design jobs, run as their users run them, on the designs of src/test/resources/designs.
 */
public class DesignJobsTest {

	static final String DESIGNS = "src/test/resources/designs/";

	/**
	 * Saving as alice makes her the creator of each design, which the role rows and the user lists
	 * below depend on.
	 */
	@BeforeClass
	public static void saveDesigns() throws Exception {
		ProgramSupport.createDatabase("DesignJobsTest");
		sql(DatabaseJobsTest.read("src/test/resources/db/rows.sql"));
		String[] designs = { "ClassA-1", "ClassA-2", "ClassB-1" };
		for (int i = 0; i < designs.length; i++)
			save(designs[i], "alice");
	}

	/**
	 * Runs the save job in the current directory, giving the user as a -D option.
	 */
	static ProgramSupport.Run save(String design, String user) throws Exception {
		return run(new File("."), FesaDMSMetamodel.class,
			new String[] { "save", DESIGNS + design + ".xml" }, new String[] { "-Duser.name=" + user });
	}

	/**
	 * Splits on single spaces, so arguments must hold no space.
	 */
	private static String[] args(String line) {
		return line.split(" ");
	}

	/**
	 * Needs status 0 and the expected text anywhere in out.
	 */
	private static void assertOut(ProgramSupport.Run run, String expected) {
		assertEquals(run.toString(), 0, run.status);
		assertTrue(run.toString(), run.out.indexOf(expected) >= 0);
	}

	/** J12: a second save replaces; a user who is neither creator nor full-access editor is refused. */
	@Test
	public void saveReplacesAndChecksRights() throws Exception {
		assertEquals(Arrays.asList(new String[] { "ClassA|1", "ClassA|2", "ClassB|1" }),
			rows("select classname, version from fesa_metamodel order by classname, version"));
		// bob is a full-access editor of ClassA/1, so this save succeeds even though the name is
		// given as Bob.
		assertOut(save("ClassA-1", "Bob"), "Successfully saved metamodel");
		// mallory has no role on ClassA/1, so the save is refused with status 1.
		ProgramSupport.Run refused = save("ClassA-1", "mallory");
		assertEquals(1, refused.status);
		assertTrue(refused.out, refused.out.startsWith("User mallory has no rights to save design of ClassA/1."));
		// Still one row after the replace and the refusal, so a save replaces the design and does
		// not add a second one.
		assertEquals(Arrays.asList(new String[] { "1" }),
			rows("select count(*) from fesa_metamodel where classname = 'ClassA' and version = 1"));
		assertEquals(Arrays.asList(new String[] { "4" }),
			rows("select count(*) from fesa_property where classname = 'ClassA' and version = 1"));
	}

	/** J13, J38 restore */
	@Test
	public void restoreWritesTheStoredDesign() throws Exception {
		File out = new File("target/ClassA-2.xml");
		assertOut(run(FesaDMSMetamodel.class, args("restore ClassA 2 " + out)), "Successfully");
		String doc = DatabaseJobsTest.read(out.getPath());
		assertTrue(doc.indexOf("<information name=\"ClassA\" version=\"2\"") > 0);
		XMLDocument restored = FesaDMSMetamodel.restore("ClassB", 1);
		assertEquals("ClassB", new FesaMetamodel(restored).getClassName());
	}

	/** J14: shredding again replaces the rows, the class already in deviceclasses counting as present. */
	@Test
	public void shredAndShredAllReplaceTheRows() throws Exception {
		// Shreds one design, then every design.
		assertOut(run(FesaDMSMetamodel.class, args("shred ClassA 1")), "Done for ClassA/1");
		assertOut(run(FesaDMSMetamodel.class, args("shred_all")), "Shredding ClassB/1");
		assertEquals(Arrays.asList(new String[] { "ClassA", "ClassB" }),
			rows("select classname from deviceclasses order by classname"));
		// Seven fields, the same seven rows that shreddedRowsFollowTheDesign lists.
		assertEquals(Arrays.asList(new String[] { "7" }),
			rows("select count(*) from fesa_field where classname = 'ClassA' and version = 1"));
		// A shred that fails partway, on a description too long for its column, leaves the rows
		// as they were.
		String design = DatabaseJobsTest.read(DESIGNS + "ClassB-1.xml");
		// Puts a 4001-character description before the first <simple> of ClassB's stored design;
		// the text goes into a quoted SQL literal, so the design must hold no single quote.
		sql("update fesa_metamodel set content = '" + design.replaceFirst("<simple>",
			"<description>" + "x".repeat(4001) + "</description><simple>") + "' where classname = 'ClassB'");
		try {
			ProgramSupport.Run run = run(FesaDMSMetamodel.class, args("shred_all"));
			// The failure names the PollSetting property, and 3 is the count ClassB had before
			// this shred.
			assertTrue(run.out, run.out.indexOf("PollSetting: Value too long") > 0);
			assertEquals(Arrays.asList(new String[] { "3" }),
				rows("select count(*) from fesa_property where classname = 'ClassB'"));
		} finally {
			// Puts back the valid design so the other tests read ClassB as saved.
			sql("update fesa_metamodel set content = '" + design + "' where classname = 'ClassB'");
		}
	}

	/** J15, J38 validate */
	@Test
	public void validateGivesTheValidatorsMessages() throws Exception {
		assertOut(run(FesaDMSMetamodel.class, args("validate " + DESIGNS + "ClassB-1.xml")), "Finished validating");
		// invalid-version.xml must fail with status 1, and the message quotes the bad value '1.5'.
		ProgramSupport.Run run = run(FesaDMSMetamodel.class, args("validate " + DESIGNS + "invalid-version.xml"));
		assertEquals(1, run.status);
		assertTrue(run.out, run.out.startsWith("Document is invalid:\n"));
		assertTrue(run.out, run.out.indexOf("'1.5'") > 0);
		// validate_all takes the schema path and reports each stored design as class/version
		// followed by its result.
		assertOut(run(FesaDMSMetamodel.class, args("validate_all " + ProgramSupport.XML_ROOT
			+ "/FESA_metamodel.xsd")), "ClassB/1: VALID");
	}

	/** J16 */
	@Test
	public void searchAllCountsMatches() throws Exception {
		ProgramSupport.Run run = run(FesaDMSMetamodel.class, new String[] { "search_all", "//fault-field" });
		// ClassA/1 has one fault field, overCurrent, matching the one fault row among the shredded
		// fields.
		assertOut(run, "ClassA/1: 1 occurrences");
		// Only ClassB's line is required, not its count.
		assertTrue(run.out, run.out.indexOf("ClassB/1: ") > 0);
	}

	/** J17, J38: each filter of the user's roles. */
	@Test
	public void listsFollowTheUsersRoles() throws Exception {
		// Each list is run as bob: all designs; those he created (none); those whose design he may
		// change (ClassA only, where he is a full-access editor); and those whose runtime he may
		// change (all three).
		String[] lists = { "list", "list_classes_created_by_current_user",
			"list_classes_with_design_modifiable_by_current_user",
			"list_classes_with_runtime_modifiable_by_current_user" };
		String[] expected = { "ClassA/1\nClassA/2\nClassB/1\n", "", "ClassA/1\nClassA/2\n",
			"ClassA/1\nClassA/2\nClassB/1\n" };
		for (int i = 0; i < lists.length; i++) {
			ProgramSupport.Run run = run(new File("."), FesaDMSMetamodel.class,
				new String[] { lists[i] }, new String[] { "-Duser.name=bob" });
			assertEquals(lists[i], expected[i], run.out);
		}
		// Alice, with a capital, still gets the designs created by the lower-case alice.
		ProgramSupport.Run run = run(new File("."), FesaDMSMetamodel.class,
			new String[] { lists[1] }, new String[] { "-Duser.name=Alice" });
		assertEquals(lists[1], "ClassA/1\nClassA/2\n", run.out);
		// Static calls in this JVM return the classes and the versions of ClassA in order.
		assertEquals(Arrays.asList(new Object[] { "ClassA", "ClassB" }), FesaDMSMetamodel.getDeviceClasses(0));
		assertEquals(Arrays.asList(new Object[] { Integer.valueOf(1), Integer.valueOf(2) }),
			FesaDMSMetamodel.getClassVersions("ClassA", 0));
	}

	/** J18: the newest release whose schema on the XML root server validates each design. */
	@Test
	public void infoAsksTheXmlRootServer() throws Exception {
		// A class whose stored design is a bare root element, so no schema validates it and info
		// must report INVALID.
		sql("insert into deviceclasses values ('Broken');\n"
			+ "insert into classversions (classname, version) values ('Broken', 1);\n"
			+ "insert into fesa_metamodel values ('Broken', 1, '<equipment-model/>')");
		// Serves src/main/xml on a free port (0); http.proxyHost and http.proxyPort send the job's
		// HTTP requests to that server.
		HttpServer server = XmlRootServer.start(new File("src/main/xml"), 0);
		try {
			ProgramSupport.Run run = run(new File("."), FesaDMSMetamodel.class, args("info"),
				new String[] { "-Dhttp.proxyHost=127.0.0.1",
					"-Dhttp.proxyPort=" + server.getAddress().getPort() });
			// Each line gives class, version and release; 2.9 is the release found for all three
			// designs.
			assertOut(run, "ClassA,1,2.9\nClassA,2,2.9\nClassB,1,2.9\n");
			assertTrue(run.out, run.out.indexOf("Broken,1,INVALID") >= 0);
		} finally {
			// Stops the server and removes Broken so the other tests still see exactly three
			// designs.
			server.stop(0);
			sql("delete from fesa_metamodel where classname = 'Broken';\n"
				+ "delete from classversions where classname = 'Broken';\n"
				+ "delete from deviceclasses where classname = 'Broken'");
		}
	}

	/** J28: the stylesheet path is relative to the working directory off Windows. */
	@Test
	public void automationAppliesTheStylesheetToEveryDesign() throws Exception {
		File dir = new File("target/automation");
		// The job asks for c:/tmp/xslt/xform.xslt, so off Windows the file is made under
		// target/automation and the job runs from there.
		File xslt = new File(dir, "c:/tmp/xslt/xform.xslt");
		xslt.getParentFile().mkdirs();
		// The stylesheet only emits an xsl:message with each design's name, which shows up in out.
		Files.write(xslt.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/'><xsl:message>design <xsl:value-of select='//information/@name'/></xsl:message>"
			+ "</xsl:template></xsl:stylesheet>").getBytes());
		ProgramSupport.Run run = run(dir, FesaDMSAutomation.class, new String[0], new String[0]);
		assertOut(run, "design ClassA");
		assertTrue(run.out, run.out.indexOf("design ClassB") > 0);
		xslt.delete();
		// Without the stylesheet the job ends with status 1.
		assertEquals(1, run(dir, FesaDMSAutomation.class, new String[0], new String[0]).status);
	}

	/** The rows a design is shredded into. */
	@Test
	public void shreddedRowsFollowTheDesign() throws Exception {
		// Shared filter and order prefix; each query appends its own sort columns.
		String where = " where classname = 'ClassA' and version = 1 order by ";
		// The column values are joined with |, with null for empty columns: samples is a float
		// array sized by the constant NB_CHANNELS, so const_dim1 holds the name and literal_dim1
		// is null.
		assertEquals(Arrays.asList(new String[] {
			"device-data|data|current|CYCLE|scalar|double|null|null|null",
			"device-data|data|mode|NONE|custom-type-ref|null|Mode|null|null",
			"device-data|data|samples|NONE|array|float|null|NB_CHANNELS|null",
			"device-data|fault|overCurrent|CYCLE|scalar|bool|null|null|null",
			"device-data|hw-adrs|plcName|NONE|array|char|null|null|60",
			"device-data|interrupt|hwTrigger|NONE|scalar|short|null|null|null",
			"global-data|data|serverVersion|NONE|array|char|null|null|32" }),
			rows("select field_scope, field_type, field_name, multiplexing_criterion, fesa_io_type, "
				+ "primitive_data_type, custom_data_type, const_dim1, literal_dim1 from fesa_field"
				+ where + "field_scope, field_type, field_name"));
		assertEquals(Arrays.asList(new String[] { "MAX_CURRENT|CONST|double|12.5",
			"Mode|ENUM|null|OFF=0 LOCAL=1 REMOTE=2", "NB_CHANNELS|CONST_UINT|null|4", "Point|STRUCT|null|STRUCT" }),
			rows("select data_type_name, underlying_fesa_type, value_data_type, value from fesa_data_type"
				+ where + "data_type_name"));
		// Sorted by symbol, so LOCAL, OFF, REMOTE, although their values are 1, 0, 2.
		assertEquals(Arrays.asList(new String[] { "Mode|LOCAL|1", "Mode|OFF|0", "Mode|REMOTE|2" }),
			rows("select data_type_name, enum_symbol, enum_value from fesa_data_type_enum" + where + "enum_symbol"));
		assertEquals(Arrays.asList(new String[] {
			"Setting|1|device-interface|SIMPLE|YES|YES|NO", "Acquisition|2|device-interface|COMPLEX|YES|NO|NO",
			"Alarms|3|device-interface|COMPLEX|YES|NO|YES", "Version|4|global-interface|SIMPLE|YES|NO|NO" }),
			rows("select property_name, property_order, property_scope, property_type, is_readable, "
				+ "is_writable, is_alarm from fesa_property" + where + "property_order"));
		// replaceFirst puts the Acquisition filter before the order by of the shared filter.
		assertEquals(Arrays.asList(new String[] { "cycleName|cycle-item|1|null", "acqStamp|stamp-item|2|null",
			"samples|value-item|3|null", "mode|data-field-ref-item|4|mode" }),
			rows("select io_item_name, io_item_class, io_item_order, field_name from fesa_io_item"
				+ where.replaceFirst(" order", " and property_name = 'Acquisition' order") + "io_item_order"));
		// alice is the creator with no access type; bob is an editor with full access, which the
		// save and the lists above rely on.
		assertEquals(Arrays.asList(new String[] { "alice|creator|null", "bob|editor|full-access" }),
			rows("select login_name, role, access_type from fesa_role" + where + "login_name"));
	}

	/** J6: the FEC configuration schema names the stored classes and their versions. */
	@Test
	public void fecConfigurationSchemaFollowsTheStoredClasses() throws Exception {
		File xsd = new File("target/fec-configuration.xsd");
		// Writes the FEC configuration schema that the job builds from the stored classes.
		assertOut(run(FesaDMSDeployment.class, args("schema " + xsd)), "Successfully");
		oracle.xml.parser.schema.XMLSchema schema = new oracle.xml.parser.schema.XSDBuilder().build(xsd.toURI().toURL());
		String config = "<FEC-fesa-configuration fec-name='cfv-test-01' fwk-version='2.10'>"
			+ "<ClassA name='ClassA' version='2' deployment-option='shared-server-interface' startup='manual'/>"
			+ "<ClassB name='ClassB' version='1' deployment-option='single-process' startup='automatic'/>"
			+ "</FEC-fesa-configuration>";
		// Accepted because ClassA/2 and ClassB/1 are both stored.
		cern.fesa.dms.xml.FesaXMLToolkit.validate(InstantiationJobsTest.parse(config), schema);
		try {
			// ClassA has no version 3, so validation must fail and quote '3'.
			cern.fesa.dms.xml.FesaXMLToolkit.validate(InstantiationJobsTest.parse(
				config.replaceFirst("version='2'", "version='3'")), schema);
			fail("a version that is not stored was accepted");
		} catch (cern.fesa.dms.xml.FesaXMLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("'3'") > 0);
		}
	}

	/** J38 visitAllMetamodels */
	@Test
	public void everyDesignIsVisited() throws Exception {
		final List seen = new ArrayList();
		FesaDMSMetamodel.visitAllMetamodels(new FesaMetamodelVisitor() {
			public void visitFesaMetamodel(FesaMetamodel fm) {
				// An error while reading the name or version is recorded as text instead of
				// stopping the visit, so it shows in the compared list.
				try {
					seen.add(fm.getClassName() + "/" + fm.getClassVersion());
				} catch (Exception e) {
					seen.add(e.toString());
				}
			}
		});
		// Visits come in class order, then version order, as the expected list shows.
		assertEquals(Arrays.asList(new String[] { "ClassA/1", "ClassA/2", "ClassB/1" }), seen);
	}
}
