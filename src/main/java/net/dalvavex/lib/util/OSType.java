/*
 * Detects the host operating system once, when the enum class initializes, by matching substrings
 * of the lowercased "os.name" property, and caches the result in a static field that each query
 * method reads; checks run in a fixed order, so the first match wins.
 */
package net.dalvavex.lib.util;

import java.util.Locale;

/**
 * Convenience enumeration provided to see which Operating System we're executing on.
 */
public enum OSType {
	
	Darwin,
	Linux,
	MacOS,
	Windows,
	Unknown;
	
	private static OSType OS_TYPE;
	
	// ----------------------------------------------------------------------------------------------------------------
	static {
		
		// A missing property becomes "unknown", which matches no substring and yields Unknown;
		// Locale.ROOT keeps lowercasing independent of the default locale.
		String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
		
		// "darwin" is checked first since it also contains "win".
		     if (osName.contains("darwin")) { OS_TYPE = Darwin;  }
        else if (osName.contains("nux"   )) { OS_TYPE = Linux;   }
        else if (osName.contains("mac"   )) { OS_TYPE = MacOS;   }
        else if (osName.contains("win"   )) { OS_TYPE = Windows; }
		else OS_TYPE = Unknown;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	public static boolean isDarwin()  { return OS_TYPE == Darwin; }
	public static boolean isLinux()   { return OS_TYPE == Linux; }
	public static boolean isMacOS()   { return OS_TYPE == MacOS; }
	public static boolean isWindows() { return OS_TYPE == Windows; }

	// ----------------------------------------------------------------------------------------------------------------
	public static boolean isOSX() {
		// "Mac OS X" lowercases to "mac os x", which matches "mac" and gives MacOS, so this
		// returns true.
		return (OS_TYPE == Darwin || OS_TYPE == MacOS);
	}

	// ----------------------------------------------------------------------------------------------------------------
	public static OSType get() { return OS_TYPE; }
	
}
