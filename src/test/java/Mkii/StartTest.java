/*
 * Runs Mkii.JavaApp in a child JVM built from the current java.home and class path and checks its
 * printed output: -Version alone prints the version string, and the two arguments "a" and "b"
 * print usage text.
 */
package Mkii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** The start: the arguments JavaApp takes, in a child JVM as a user runs it. */
public class StartTest
{
	private String run(String[] args) throws Exception
	{
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "Mkii.JavaApp";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output and read to the end before waitFor, so a
		// full pipe cannot stall the child, and any nonzero exit fails the test.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1)
			out.write(c);
		assertEquals(0, p.waitFor());
		return out.toString();
	}

	@Test
	public void versionAndUsage() throws Exception
	{
		assertEquals(MKIIApp.smSunVersionStr, run(new String[] {"-Version"}).trim());
		assertTrue(run(new String[] {"a", "b"}).contains("Usage arguments"));
	}
}
