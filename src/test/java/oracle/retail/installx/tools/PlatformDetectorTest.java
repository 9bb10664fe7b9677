/*
 * Tests PlatformDetector two ways: runMain starts a child JVM with -D properties and returns its
 * exit status, stdout and stderr, while detect sets os.name and os.arch in this JVM and asks a new
 * PlatformDetector for its platform string. The in-process tests share this JVM's system
 * properties, so each instance saves the real values and restoreProperties puts them back after
 * every test and clears both extra-mapping properties.
 */
package oracle.retail.installx.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Tests of {@link PlatformDetector}: each job through <code>main</code> in a child JVM, then the mapping rules in
 * process.  Every test sets <code>os.name</code> and <code>os.arch</code> itself.
 */
public class PlatformDetectorTest
{
	/**
	 * Full property name, the class name plus ".extraSuffixMappings"; the tests give it
	 * comma-separated key:value items.
	 */
	private static final String SUFFIXES = PlatformDetector.class.getName() + ".extraSuffixMappings";

	private static final String PLATFORMS = PlatformDetector.class.getName() + ".extraPlatformMappings";

	/**
	 * JUnit 4 builds a new instance per test, so this holds the value from before the test changed
	 * it.
	 */
	private final String _osName = System.getProperty("os.name");

	private final String _osArch = System.getProperty("os.arch");

	/**
	 * Restores this JVM's own system properties.
	 */
	@After
	public void restoreProperties()
	{
		System.setProperty("os.name", _osName);
		System.setProperty("os.arch", _osArch);
		System.clearProperty(SUFFIXES);
		System.clearProperty(PLATFORMS);
	}

	/**
	 * Runs <code>main</code> in a child JVM with the given <code>-D</code> properties.
	 *
	 * @return exit status, stdout and stderr
	 */
	private static String[] runMain(String... properties) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		// The code-source location of PlatformDetector, a directory or jar, becomes the child's
		// classpath; going through a URI turns escapes such as %20 into a usable path.
		command.add(new File(PlatformDetector.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		for (String property : properties)
		{
			command.add("-D" + property);
		}
		command.add(PlatformDetector.class.getName());
		Process process = new ProcessBuilder(command).start();
		String out = read(process.getInputStream());
		String err = read(process.getErrorStream());
		// waitFor comes after both streams hit end of input; the status is a string so tests
		// compare it with "0" or "1".
		return new String[] { String.valueOf(process.waitFor()), out, err };
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, count);
		}
		// Decodes with the platform default charset.
		return bytes.toString();
	}

	/**
	 * Detects in process for the given <code>os.name</code> and <code>os.arch</code>.
	 */
	private static String detect(String osName, String osArch)
	{
		System.setProperty("os.name", osName);
		System.setProperty("os.arch", osArch);
		return new PlatformDetector().getPlatformString();
	}

	/**
	 * Asserts that the given <code>os.name</code> is refused as having no mapping.
	 */
	private static void assertUnmapped(String osName)
	{
		try
		{
			detect(osName, "amd64");
			fail(osName + " must have no mapping");
		}
		catch (RuntimeException ex)
		{
			// Only the refusal message for this exact os.name counts as a pass.
			assertTrue(ex.getMessage(), ex.getMessage().contains("from OS name " + osName + " to"));
		}
	}

	@Test
	public void mainPrintsTokenWithoutNewline() throws Exception
	{
		String[] result = runMain("os.name=Linux", "os.arch=amd64");
		assertEquals("0", result[0]);
		// Exactly "linux_64" shows main prints no trailing newline.
		assertEquals("linux_64", result[1]);
		assertEquals("", result[2]);
	}

	@Test
	public void mainAddsExtraSuffixMappings() throws Exception
	{
		String[] result = runMain("os.name=Linux", "os.arch=sparcv9", SUFFIXES + "=sparcv9:_64");
		assertEquals("0", result[0]);
		assertEquals("linux_64", result[1]);
	}

	@Test
	public void mainAddsExtraPlatformMappings() throws Exception
	{
		// SunOS has no built-in mapping, so the extra mapping supplies "solaris" and amd64 still
		// adds "_64".
		String[] result = runMain("os.name=SunOS", "os.arch=amd64", PLATFORMS + "=SunOS:solaris");
		assertEquals("0", result[0]);
		assertEquals("solaris_64", result[1]);
	}

	@Test
	public void mainRefusesUnmappedOs() throws Exception
	{
		String[] result = runMain("os.name=SunOS", "os.arch=amd64");
		assertEquals("1", result[0]);
		assertEquals("", result[1]);
		// The failure reaches stderr as the exception's toString, starting with its class name.
		assertTrue(result[2], result[2].startsWith("java.lang.RuntimeException: Could not determine a mapping from OS name SunOS to"));
	}

	@Test
	public void matchesNameByPrefixAndArchWholeIgnoringCase()
	{
		// "Windows 10" matches by its prefix and x86 adds no suffix; "x86_64x" is not a whole arch
		// match, and lowercase "linux" shows name matching keeps case.
		assertEquals("windows", detect("Windows 10", "x86"));
		assertEquals("linux_64", detect("Linux", "AMD64"));
		assertEquals("linux", detect("Linux", "x86_64x"));
		assertUnmapped("linux");
	}

	@Test
	public void extraSuffixMappingsKeepFirstKeyAndSkipMalformedItems()
	{
		// The built-in amd64 wins over "_x", the first ppc64 wins over "_q", and "a:b:c", "a" and
		// the trailing empty item are skipped, so "a" gets no suffix.
		System.setProperty(SUFFIXES, "amd64:_x,ppc64:_p,ppc64:_q,a:b:c,a,");
		assertEquals("linux_64", detect("Linux", "amd64"));
		assertEquals("linux_p", detect("Linux", "ppc64"));
		assertEquals("linux", detect("Linux", "a"));
	}

	@Test
	public void extraPlatformMappingsKeepFirstKeyAndSkipMalformedItems()
	{
		// Built-in Linux beats "other", AIX keeps "aix", and three-part "HP:hp:ux" is skipped, so
		// HP-UX stays unmapped.
		System.setProperty(PLATFORMS, "Linux:other,AIX:aix,AIX:ibm,HP:hp:ux");
		assertEquals("linux", detect("Linux", "x86"));
		assertEquals("aix", detect("AIX", "x86"));
		assertUnmapped("HP-UX");
	}
}
