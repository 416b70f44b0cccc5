/*
 * Represents a DC version packed into one decimal number laid out as MMmmppddd: two digits each
 * for major, minor and patch, then three for deco. decode splits that number, or its decimal
 * string, back into fields; encode rebuilds it; and equality, hashing and ordering all compare the
 * four fields, major first.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

/**
 * Version: Major.Minor.Patch/Deco (xx.xx.xx/xxx)
 */
public class DcVersion implements Comparable<DcVersion>
{
    private final int major;
    private final int minor;
    private final int patch; // Patch is in [0,100[
    private final int deco;

    @NotNull public static DcVersion decode (long version)
    {
        // Peels digits from the right; 10203004 gives deco 4, then 10203 gives patch 3, 102 gives
        // minor 2 and 1 gives major 1; any digits above major are dropped by the last % 100.
        final int lDeco = (int) (version % 1000);   // Three digits
        version /= 1000L;                           // Skip '/deco'
        final int lPatch = (int) (version % 100);   // Two digits
        version /= 100L;                            // Skip '.patch'
        final int lMinor = (int) (version % 100);   // Two digits
        version /= 100L;                            // Skip '.minor'
        final int lMajor = (int) (version % 100);  // Two digits
        assert (lPatch >= 0);
        assert (lMinor >= 0);
        assert (lMajor >= 0);
        return new DcVersion(lMajor, lMinor, lPatch, lDeco);
    }

    public static DcVersion decode (String versionString)
    {
        // Expects the packed digits such as "10203004", not the dotted text toString produces.
        return decode(Long.parseLong(versionString, 10));
    }

    public DcVersion(int major, int minor, int patch, int deco)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.deco = deco;
        assert 0 <= deco && deco <= 999;
        assert 0 <= patch && patch <= 99;
        assert 0 <= minor && minor <= 99;
        assert 0 <= major && major <= 99;
    }

    public DcVersion(int major, int minor, int patch)
    {
        this(major, minor, patch, 0);
    }

    public DcVersion(int major, int minor)
    {
        this(major, minor, 0, 0);
    }

    public DcVersion(int major)
    {
        this(major, 0, 0, 0);
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getPatch()
    {
        return patch;
    }

    public int getDeco()
    {
        return deco;
    }

    public long encode()
    {
        // The product only becomes long at the final * 1000L; major 1, minor 2, patch 3, deco 4
        // encodes back to 10203004.
        return (((major * 100 + minor) * 100 + patch) * 1000L) + deco;
    }

    @Override
    public boolean equals (Object o)
    {
        if (o instanceof DcVersion)
        {
            DcVersion dcVersion = (DcVersion) o;
            return (major == dcVersion.major) &&
                    (minor == dcVersion.minor) &&
                    (patch == dcVersion.patch) &&
                    (deco  == dcVersion.deco);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashing the packed value keeps hashCode in step with equals while every field stays in
        // range.
        return Long.hashCode(encode());
    }

    @Override
    public String toString()
    {
        // A zero deco is omitted, so 1.2.3/000 prints as 1.2.3 and deco 4 prints as 1.2.3/004.
        return deco == 0 ?
            String.format("%d.%d.%d", major, minor, patch) :
            String.format("%d.%d.%d/%03d", major, minor, patch, deco);
    }

    @Override
    public int compareTo(@NotNull DcVersion other)
    {
        // Field differences stay within two or three digits, so they cannot overflow; signum
        // reduces each to -1, 0 or 1.
        return major != other.major ?
            Integer.signum(major - other.major) :
                minor != other.minor ?
                    Integer.signum(minor - other.minor) :
                    patch != other.patch ?
                        Integer.signum(patch - other.patch) :
                        Integer.signum(deco  - other.deco)
        ;
    }
}
