package com.obterel;

/**
 * Build constants of the application: its name, its version (strict SemVer) and the build flavour.
 */
public class DcToolBuildConst {
    /**
     * Application name, shown in the window title right before the version, so it carries its own separator.
     */
    public static final String NAME = "ratio-toolbox ";

    /**
     * Used in the User-Agent and the window title; kept to strict SemVer, e.g. "1.8.7".
     */
    public static final String VERSION = "1.8.7";

    /**
     * Builds for testers read the testers' update descriptor.
     */
    public static final boolean BUILD_FOR_TESTERS = false;
}
