/*
 * Checks that SystemEnv parses NAME=VALUE lines and reads the OS environment, and that the Sample
 * program takes its XML root from the fesa.xmlRoot property, else from FESA_VERSION, else from a
 * default, each case run in a fresh JVM.
 */
package cern.fesa.dms.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.junit.Test;

public class SystemEnvTest {

	@Test
	public void environmentLinesSplitAtTheFirstEquals() throws Exception {
		SystemEnv env = SystemEnv.getOSenv();
		// The lines cover a value that contains =, a line without =, and a name given twice, where
		// the later value 2.8 wins.
		env.readFromBuffer(new BufferedReader(new StringReader(
			"FESA_VERSION=2.9\nOPTS=a=b\nLONE\nFESA_VERSION=2.8\n")));
		assertEquals("2.8", env.getValue("FESA_VERSION"));
		assertEquals("a=b", env.getValue("OPTS"));
		assertEquals("", env.getValue("LONE"));
		// A name that is not set gives back the supplied default.
		assertEquals("dflt", env.getValue("NOT_SET_HERE_42", "dflt"));
	}

	@Test
	public void theOsEnvironmentIsRead() throws Exception {
		SystemEnv env = SystemEnv.getOSenv();
		assertEquals(System.getenv("PATH"), env.getValue("PATH"));
		assertNull(env.getValue("NOT_SET_HERE_42"));
	}

	/**
	 * Starts Sample with or without the property, removing any inherited FESA_VERSION so that only
	 * the given value reaches it, and returns the first line of its output.
	 */
	private static String sample(String fesaVersion, String xmlRoot) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = xmlRoot == null
			? new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Sample.class.getName())
			: new ProcessBuilder(java, "-Dfesa.xmlRoot=" + xmlRoot, "-cp",
				System.getProperty("java.class.path"), Sample.class.getName());
		pb.environment().remove("FESA_VERSION");
		if (fesaVersion != null)
			pb.environment().put("FESA_VERSION", fesaVersion);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine();
		p.waitFor();
		return line;
	}

	/** J30: the root from -Dfesa.xmlRoot, else FESA_VERSION, else the default. */
	@Test
	public void sampleResolvesTheXmlRootInOrder() throws Exception {
		// The property wins even when FESA_VERSION is set; without the property the version goes
		// into the default URL, and with neither CURRENT_RELEASE is used.
		assertEquals("XML ROOT=/opt/xml", sample("2.9", "/opt/xml"));
		assertEquals("XML ROOT=http://xmlroot.example/private/java/fesa/2.9/xml", sample("2.9", null));
		assertEquals("XML ROOT=http://xmlroot.example/private/java/fesa/CURRENT_RELEASE/xml",
			sample(null, null));
	}
}
