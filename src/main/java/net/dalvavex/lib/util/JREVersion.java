package net.dalvavex.lib.util;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a Java Runtime Environment (JRE) version number.
 */
public class JREVersion implements Comparable<JREVersion> {

    /**
     * Feature version number of the JRE executing this app.
     */
    public final int feature;

    /**
     * Interim version number of the JRE executing this app.
     */
    public final int interim;

    /**
     * Update version number of the JRE executing this app.
     */
    public final int update;
    
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * Creates and returns a {@link JREVersion} that represents the JRE/JVM executing the current application.
     * 
     * @return a new {@link JREVersion} that represents the JRE/JVM version.
     */
    public static JREVersion version() {
        
        // If the first number of the "java.version" system property is "1", then fall back to Java 8-style
        // and build a new version object. Otherwise, we can use Java 9's Runtime's Version object.

        String verParts[] = System.getProperty("java.version").split("\\.");

        // Versions of the form "1.8.0_231" put the feature number in the second field, so it
        // becomes 8 and the text after '_' becomes the update.
        if ("1".equals(verParts[0])) {

            int    update = 0;

            // Two examples:
            //   1.8.0_231
            //   1.8.0_232-release

            String strParts[] = System.getProperty("java.version").split("_");

            if (strParts.length > 1) {
                // Anything after '-' is dropped, so "1.8.0_232-release" gives update 232.
                update = Integer.parseInt(strParts[1].split("-")[0], 10);
            }
            
            // Interim is always 0 for this version format.
            return new JREVersion(Integer.parseInt(verParts[1], 10), 0, update);
        }
        
        Runtime.Version version = Runtime.version();

        // This branch uses the major/minor/security accessors of Runtime.Version instead of
        // feature/interim/update.
        if ("9".equals(verParts[0])) {
            return new JREVersion(version.major(), version.minor(), version.security());
        }
        
        return new JREVersion(version.feature(), version.interim(), version.update());
    }
    
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * Creates an immutable {@link JREVersion} based on the three major components of the JRE's version.
     * 
     * @param feature Feature version number.
     * @param interim Interim version number.
     * @param update Update version number.
     */
    public JREVersion(int feature, int interim, int update) {
        this.feature = feature;
        this.interim = interim;
        this.update = update;
    }
    
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * Returns a {@link String} representation of the JRE version.
     * 
     * @return a {@link String} representation of the JRE version, for example "8.0.231"
     */
    @Override
    public String toString() {
        return feature + "." + interim + "." + update;
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal versions hash alike.
        return (((this.feature * 31) + this.interim) * 31) + this.update;
    }
    
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof JREVersion) {

            JREVersion that = (JREVersion) obj;

            return this.feature == that.feature &&
                   this.interim == that.interim &&
                   this.update == that.update;
        }
        
        return false;
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public int compareTo(@NotNull JREVersion that) {

        if (this.feature != that.feature) {
            // The subtraction is fine for version-sized numbers but would overflow for values near
            // the int limits.
            return this.feature - that.feature;
        }

        if (this.interim != that.interim) {
            return this.interim - that.interim;
        }

        return this.update - that.update;
    }
    
}
