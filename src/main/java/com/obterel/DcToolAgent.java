package com.obterel;

import net.dalvavex.lib.util.JREVersion;
import net.dalvavex.lib.util.OSType;

/**
 * The User-Agent sent with every HTTP request of the application.
 */
public class DcToolAgent {
    /**
     * Builds the agent from the application name and version, the OS and the JRE version, e.g.
     * "ratio-toolbox/1.8.7 (Linux; Java 17.0.15)". It never touches the application context and never throws.
     */
    public static String getUserAgentString() {
        String jre;
        try {
            jre = JREVersion.version().toString();
        } catch (RuntimeException e) {
            jre = "unknown";
        }
        // NAME ends in a space for the window title, so it is trimmed here to keep "name/version"
        // together, e.g. "ratio-toolbox/1.8.7".
        return DcToolBuildConst.NAME.trim() + "/" + DcToolBuildConst.VERSION + " (" + OSType.get() + "; Java " + jre + ")";
    }
}
