package oracle.retail.installx.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Command line application to print an OS identification token using Java's <code>os.name</code> system property
 * value, filtered through appropriate mapping rules for the supported platforms.  Essentially used when the JVM 
 * must be the definitive determiner of the OS platform in order to keep platform detection rules in a single 
 * place in a cross platform manner.
 * <p>The application and therefore this class's main method can exit with a status of 0 or 1
 * and will print out the detected platform string on <code>System.out</code> if 0 is returned.
 * Otherwise, the error's stack trace is written to <code>System.err</code>.
 */
public class PlatformDetector
{
	/**
	 * Default mappings of <code>os.arch</code> values to platform type suffixes.
	 */
	private static final Map<String, String> DEFAULT_ARCHITECTURE_SUFFIX_MAPPINGS;

	/**
	 * Default mappings of <code>os.name</code> prefixes to supported platforms.
	 */
	private static final Map<String, String> DEFAULT_OS_PLATFORM_MAPPINGS;

	static
	{
		Map<String, String> defaultPlatformSuffixes = new HashMap<String, String>();
		// The 64 bit architectures that needs the _64 suffix
		defaultPlatformSuffixes.put("amd64", "_64");
		defaultPlatformSuffixes.put("x86_64", "_64");
		DEFAULT_ARCHITECTURE_SUFFIX_MAPPINGS = Collections.unmodifiableMap(defaultPlatformSuffixes);

		Map<String, String> defaultPlatformMappings = new HashMap<String, String>();
		// Each key is matched as a prefix of the os.name system property value
		defaultPlatformMappings.put("Linux", "linux");
		defaultPlatformMappings.put("Windows", "windows");
		DEFAULT_OS_PLATFORM_MAPPINGS = Collections.unmodifiableMap(defaultPlatformMappings);
	}

	/**
	 * Runtime instance of the suffix mappings, default initialized with those in {@link #DEFAULT_ARCHITECTURE_SUFFIX_MAPPINGS}.
	 */
	private final Map<String, String> _architectureSuffixMappings;

	/**
	 * Runtime instance of the OS platform mappings, default initialized with those in {@link #DEFAULT_OS_PLATFORM_MAPPINGS}.
	 */
	private final Map<String, String> _osPlatformMappings;

	/**
	 * Conducts a determination of the platform string and writes it to <code>System.out</code>
	 * 
	 * @param args
	 *            String array of command line arguments; no arguments currently supported.
	 */
	public static void main(String[] args)
	{
		// Any failure, including a parse failure in the constructor, produces a stack trace on
		// System.err and exit status 1. Nothing is written to System.out in that case.
		try
		{
			String platformString = new PlatformDetector().getPlatformString();
			// The token is printed with no trailing newline, so a shell capture gets exactly the
			// token.
			System.out.print(platformString);
			System.exit(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Default constructor; loads the default mappings and any extra mappings given as system properties.
	 */
	public PlatformDetector()
	{
		// Each instance works on its own copy, because the shared defaults are unmodifiable and
		// extra mappings must not leak between instances.
		_architectureSuffixMappings = new HashMap<String, String>();
		_architectureSuffixMappings.putAll(DEFAULT_ARCHITECTURE_SUFFIX_MAPPINGS);
		// The defaults are loaded first, so a property entry can add a key but never replace a
		// default; "amd64:_x" is ignored.
		parseExtraSuffixMappings();

		_osPlatformMappings = new HashMap<String, String>();
		_osPlatformMappings.putAll(DEFAULT_OS_PLATFORM_MAPPINGS);
		setExtraPlatformMappings();
	}

	/**
	 * Retrieves the detected platform string.  Public entry point method.  It will first determine the 
	 * OS name using rules in {@link #getOSPlatform()} and then attempt to qualify it with additional architecture/install 
	 * specific suffixes by using {@link #decorateOSPlatformWithBits(String)}.
	 * 
	 * @return String with OS name for the current platform. 
	 */
	public String getPlatformString()
	{
		String osPlatform = getOSPlatform();
		return decorateOSPlatformWithBits(osPlatform);
	}

	/**
	 * If any architecture/platform type mappings are given as extra command line system properties, then they are added to the architecture/platform
	 * suffix mappings, unless a mapping with the same key already exists.
	 */
	public void parseExtraSuffixMappings()
	{
		// Accepting a string from the command line using system property.
		// Format: java -cp [CLASS_PATH] -D[CLASS_NAME].extraSuffixMappings=key:value,key2:value2,...,keyN:valueN oracle.retail.installx.tools.PlatformDetector
		String extraSuffixMappings = System.getProperty(this.getClass().getName() + ".extraSuffixMappings");
		if (extraSuffixMappings != null)
		{
			try
			{
				// An extra single set of suffix mappings is defined through a comma separated list
				String[] extraPlatforms = extraSuffixMappings.split(",");
				if (extraPlatforms.length > 0)
				{
					for (String extraPlatform : extraPlatforms)
					{
						// For each extra platform specified, there is a single key:value pair
						String[] platformSuffixParts = extraPlatform.split(":");
						// Only exact key:value pairs are taken. "sparcv9:_64" is added, while
						// "a:b:c", "a" or an empty item is skipped silently.
						if (platformSuffixParts.length == 2)
						{
							// The first entry for a key wins, both over the defaults and over
							// later duplicates in the same property value.
							if (!_architectureSuffixMappings.containsKey(platformSuffixParts[0]))
							{
								_architectureSuffixMappings.put(platformSuffixParts[0], platformSuffixParts[1]);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Could not parse additional 64-bit platforms string [" + extraSuffixMappings + "].", ex);
			}
		}
	}

	/**
	 * If any Java runtime <code>os.name</code> system property prefixes are given as extra command line
	 * system properties, then they are added to the main mapping of supported platforms, unless a mapping
	 * with the same key already exists.
	 */
	public void setExtraPlatformMappings()
	{
		// Accepting a string from the command line using system property.
		// Format: java -cp [CLASS_PATH] -D[CLASS_NAME].extraPlatformMappings=prefix:platform,prefix2:platform2,...,prefixN:platformN oracle.retail.installx.tools.PlatformDetector
		String extraPlatformMappings = System.getProperty(this.getClass().getName() + ".extraPlatformMappings");
		if (extraPlatformMappings != null)
		{
			try
			{
				// An extra single set of platform mappings is defined through a comma separated list
				String[] extraPlatforms = extraPlatformMappings.split(",");
				if (extraPlatforms.length > 0)
				{
					for (String extraPlatform : extraPlatforms)
					{
						// For each extra platform specified, there is a single key:value pair
						String[] platformParts = extraPlatform.split(":");
						if (platformParts.length == 2)
						{
							// As with suffixes, keys that already exist are kept, so "Linux:other"
							// cannot override the default "linux".
							if (!_osPlatformMappings.containsKey(platformParts[0]))
							{
								_osPlatformMappings.put(platformParts[0], platformParts[1]);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Could not parse additional platforms string [" + extraPlatformMappings + "].", ex);
			}
		}
	}

	/**
	 * Attempts to determine the platform type (e.g. 64 bit) based on the <code>os.arch</code> system property of the runtime and the 
	 * provided OS name and returns the OS name with any suffix appended.  For unrecognized architecture type (or missing)
	 * the argument OS name (post OS platform mapping rules) is returned.
	 *
	 * @param argOsPlatform String with the already mapped OS platform
	 * 
	 * @return Same as <code>argOsPlatform</code> string unless a suffix architecture mapping was detected
	 */
	protected String decorateOSPlatformWithBits(String argOsPlatform)
	{
		// When os.arch is absent, the fallback value matches no default key, so the platform is
		// returned without a suffix.
		String osArch = System.getProperty("os.arch", "NOT_SUCCESSFULLY_DETECTED").trim();
		for (Map.Entry<String, String> suffixMapping : _architectureSuffixMappings.entrySet())
		{
			// Matching is a whole-value, case-insensitive comparison, so "AMD64" takes the "amd64"
			// suffix. For example, Linux on amd64 gives "linux_64".
			if (osArch.equalsIgnoreCase(suffixMapping.getKey()))
			{
				return argOsPlatform + suffixMapping.getValue();
			}
		}
		return argOsPlatform;
	}

	/**
	 * Detects the platform type from the Java runtime based on the configured mappings of <code>os.name</code>
	 * prefixes to supported platforms.
	 * 
	 * @return String OS name identifier (e.g. "linux")
	 */
	protected String getOSPlatform()
	{
		// Get OS name and look up the first mapping whose key is a prefix of it
		String osName = System.getProperty("os.name", "NOT_SUCCESSFULLY_DETECTED").trim();
		for (Map.Entry<String, String> platformMapping : _osPlatformMappings.entrySet())
		{
			// The match is a case-sensitive prefix test, so "Windows 10" maps to "windows".
			// HashMap iteration order is unspecified, so if two keys are both prefixes of the same
			// name, either value may be returned.
			if (osName.startsWith(platformMapping.getKey()))
			{
				return platformMapping.getValue();
			}
		}

		// An unmapped OS name is an error rather than a guess. main turns this into exit status 1.
		throw new RuntimeException("Could not determine a mapping from OS name " + osName + " to a supported platform.  Supported mappings: " + _osPlatformMappings.toString());
	}
}
