/*
 * Gives each test class its own H2 database in Oracle mode and starts the programs under test in a
 * JVM of their own. createDatabase has to run first: it deletes the database files under
 * target/test-db/<name>, records the database path in a static field, sets the two system
 * properties and runs the schema and routine scripts. sql, rows and run all use that path. run
 * hands the same path and XML root to the child JVM and returns its merged output and exit status.
 */
package cern.fesa.dms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;

/**
 * A fresh database for each test class, made as the README says, and the programs started as
 * their users start them, in a JVM of their own.
 */
public class ProgramSupport {

	/**
	 * An existing directory's file URI ends in a slash, which is removed, so that a root ending in
	 * /src/main/xml/ becomes one ending in /src/main/xml.
	 */
	public static final String XML_ROOT = new File("src/main/xml").getAbsoluteFile().toURI().toString().replaceAll("/$", "");

	/**
	 * Stays null until createDatabase runs; every method that connects depends on it.
	 */
	private static String _db;

	/** Output and exit status of a program run. */
	public static class Run {
		public String out;
		public int status;

		public String toString() {
			return "status " + status + ":\n" + out;
		}
	}

	public static void createDatabase(String name) throws Exception {
		File dir = new File("target/test-db/" + name);
		// Deletes the existing fesa database files in the directory quietly, so that each test
		// class starts from an empty database.
		DeleteDbFiles.execute(dir.getPath(), "fesa", true);
		_db = new File(dir, "fesa").getAbsolutePath();
		// These properties reach calls made in this JVM; run passes the same two values to each
		// child JVM on its command line.
		System.setProperty("oracle.stub.db", _db);
		System.setProperty("fesa.xmlRoot", XML_ROOT);
		// The schema script runs before the routines script.
		String[] scripts = { "src/main/sql/fesa_schema.sql", "src/main/sql/fesa_h2_routines.sql" };
		for (int i = 0; i < scripts.length; i++)
			RunScript.execute(url(), "sa", "", scripts[i], null, false);
	}

	private static String url() {
		// In H2, MODE=Oracle turns on Oracle compatibility and NON_KEYWORDS=VALUE lets VALUE be
		// used as a plain identifier.
		return "jdbc:h2:" + _db + ";MODE=Oracle;NON_KEYWORDS=VALUE";
	}

	/** Runs statements straight on the database, as the other systems that fill it do. */
	public static void sql(String statements) throws SQLException {
		Connection conn = DriverManager.getConnection(url(), "sa", "");
		try {
			Statement stmt = conn.createStatement();
			// Statements must be separated by a semicolon followed by a newline; empty pieces,
			// such as those left by a trailing separator, are skipped, and each statement commits
			// at once under JDBC's default auto-commit.
			String[] each = statements.split(";\n");
			for (int i = 0; i < each.length; i++)
				if (each[i].trim().length() > 0)
					stmt.execute(each[i]);
		} finally {
			conn.close();
		}
	}

	/** The rows of a query, a line each, columns separated by '|'. */
	public static List rows(String query) throws SQLException {
		Connection conn = DriverManager.getConnection(url(), "sa", "");
		try {
			ResultSet rset = conn.createStatement().executeQuery(query);
			ResultSetMetaData meta = rset.getMetaData();
			List result = new ArrayList();
			while (rset.next()) {
				// A SQL NULL is appended as the text null, so a row with CA.DEV2 and no
				// accelerator reads CA.DEV2|null.
				StringBuffer row = new StringBuffer();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rset.getString(i));
				result.add(row.toString());
			}
			return result;
		} finally {
			conn.close();
		}
	}

	public static Run run(Class program, String[] args) throws Exception {
		// Runs from the current directory with no extra JVM options.
		return run(new File("."), program, args, new String[0]);
	}

	public static Run run(File dir, Class program, String[] args, String[] jvmOptions)
		throws Exception {
		List command = new ArrayList();
		// The child uses the same Java installation and class path as the tests.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Doracle.stub.db=" + _db);
		command.add("-Dfesa.xmlRoot=" + XML_ROOT);
		command.addAll(Arrays.asList(jvmOptions));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(program.getName());
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir);
		// stderr is merged into stdout, and stdin is closed at once, so a program that reads input
		// sees end of stream.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// All output is read before waitFor, so the child cannot block on a full pipe; read
		// returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		Run run = new Run();
		run.status = p.waitFor();
		// The bytes are decoded with the platform default charset.
		run.out = out.toString();
		return run;
	}
}
