package com.obterel.http;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcVersion;
import com.obterel.util.UpdateInfoDump;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a list with Version/MD5/URI information for all the products published online and provides information for
 * the versions that could be installed on a specific equipment.
 */
public class RatioFwUpdates {
    private static final Logger Log = LoggerFactory.getLogger(RatioFwUpdates.class);
    /**
     * This shared zero-length array only gives toArray its element type; toArray allocates a
     * correctly sized array.
     */
    private final static Info[] EMPTY_LIST = new Info[0];
    private final ArrayList<Info> records = new ArrayList<>();

    /**
     * Information about the available version and language of a firmware, version that also contains the URI and
     * the MD5 hash needed to download and check its integrity.
     */
    public static final class Info {
        @NotNull public final DcBootloader bootloader;
        @NotNull public final DcLanguage language;
        @NotNull public final DcVersion version;
        @NotNull public final URI uri;
        @Nullable public final String md5;

        private Info(@NotNull DcBootloader bootloader,
                     @NotNull DcLanguage language,
                     @NotNull String version,
                     @NotNull URI uri,
                     @Nullable String md5) {
            this.bootloader = bootloader;
            this.language = language;
            // The version string is decoded here, once per record.
            this.version = DcVersion.decode(version);
            this.uri = uri;
            this.md5 = md5;
        }
    }

    @Nullable
    static public RatioFwUpdates createFromProperties(InputStream properties) {
        var p = new Properties();
        try {
            p.load(properties);
            return createFromProperties(p);
        } catch (IOException exIo) {
            Log.error("Couldn't load update informations: {}", exIo.getMessage());
        }
        return null;
    }

    @NotNull
    static public RatioFwUpdates createFromProperties(Properties properties) {
        var r = new RatioFwUpdates();

        for (var b : DcBootloader.values()) {
            //  The English update is kept aside and added after the updates for the
            //  other languages of the same bootloader.
            Info mostRecentInfo = null;

            for (var l : DcLanguage.getTranslatableValues()) {
                // A record counts only when both version and url are present for the bootloader
                // key followed by the language key; md5 is optional.
                var version = properties.getProperty(b.updateKey + l.updateKey + ".version");
                var url = properties.getProperty(b.updateKey + l.updateKey + ".url");
                var md5 = properties.getProperty(b.updateKey + l.updateKey + ".md5");

                if (version != null && url != null) {
                    try {
                        Info info = new Info(b, l, version, new URI(url), md5);
                        // The English record is held back so the unsuffixed bootloader entry can
                        // compete with it.
                        if (l == DcLanguage.English) {
                            mostRecentInfo = info;
                        } else {
                            r.add(info);
                        }
                    } catch (URISyntaxException exUrl) {
                        Log.error("Firmware information for {} ignored because of invalid URL: {}", b, url);
                    }
                }
            }

            //  The latest English verions may be the one without a language associated. We check which
            //  one has the highest verion and adds that one.

            var version = properties.getProperty(b.updateKey + ".version");
            // The unsuffixed keys describe an English build. It replaces the held-back one only
            // when strictly newer: with 2.1 against 2.3 the unsuffixed 2.3 wins, while on a tie
            // the language-specific record is kept.
            var url = properties.getProperty(b.updateKey + ".url");
            var md5 = properties.getProperty(b.updateKey + ".md5");

            if (version != null && url != null) {
                try {
                    Info info = new Info(b, DcLanguage.English, version, new URI(url), md5);
                    if (mostRecentInfo == null || mostRecentInfo.version.compareTo(info.version) < 0) {
                        mostRecentInfo = info;
                    }
                } catch (URISyntaxException exUrl) {
                    Log.error("Firmware information for {} ignored because of invalid URL: {}", b, url);
                }
            }

            // At most one English record per bootloader, and it is added after that bootloader's
            // other languages.
            if (mostRecentInfo != null) { r.add(mostRecentInfo); }
        }

        if (r.isEmpty()) {
            Log.warn("No update information published for supported DCs");
        }

        return r;
    }

    private RatioFwUpdates() {}

    private void add(@NotNull Info info) { records.add(info); }

    public boolean isEmpty() { return records.isEmpty(); }

    /**
     *  Returns an object with the update information about the specified equipment.
     *
     *  @param equipment equipment to manage
     *  @return current version and languages that can be installed on the specified equipment
     */
    @SuppressWarnings("unused")
    @Nullable
    public DcUpdateOptions getUpdateOptionsFor(@NotNull DcEquipmentBase equipment) {
        // Models that cannot update give null, the same result as having no records.
        if (!equipment.model.canUpdate()) {
            return null;
        }

        var supportedInfo = new ArrayList<Info>();
        for (var i : records) {
            if (i.bootloader == equipment.model.bootloader) {
                supportedInfo.add(i);
            }
        }

        if (supportedInfo.isEmpty()) {
            return null;
        }

        //  Sort by language and compute info.

        supportedInfo.sort(Comparator.comparing(i -> i.language.languageName, String.CASE_INSENSITIVE_ORDER));
        return new DcUpdateOptions(equipment.model.bootloader, supportedInfo.toArray(EMPTY_LIST), equipment.firmwareVersion, equipment.language);
    }

    /**
     * Returns an object with the basic update information about a certain bootloader. It allows to change the language
     * of the installed firmware but may be missing information about the languages that can be installed. If there are
     * more languages with the same version, all of them are included in the results.
     *
     *  @param b bootloader to manage
     *  @return update options that ignore language-specific update information.
     */
    @Nullable
    public DcUpdateOptions getUpdateOptionsFor(@NotNull DcBootloader b) {
        //  The updates with the highest version number.
        ArrayList<Info> mostRecent = new ArrayList<>();

        for (var i : records) {
            if (i.bootloader == b) {
                // Every entry in mostRecent shares one version, so the first comparison decides. A
                // record older than that version leaves the list unchanged. For example, 2.0, 2.1
                // German, 2.1 French, 1.9 ends as German and French.
                if (!mostRecent.isEmpty()) {
                    for (var j : mostRecent) {
                        int cmp = i.version.compareTo(j.version);

                        //  If a verion with a higher number is found, we drop all the previous ones.
                        if (cmp > 0) {
                            mostRecent.clear();
                            mostRecent.add(i);
                            // The break is required: the list being iterated has just been
                            // modified, and continuing would throw
                            // ConcurrentModificationException.
                            break;
                        }

                        //  Updates with the same version are kept, too.
                        if (cmp == 0) {
                            mostRecent.add(i);
                            break;
                        }
                    }
                } else {
                    mostRecent.add(i);
                }
            }
        }

        if (mostRecent.isEmpty()) {
            return null;
        }

        mostRecent.sort(Comparator.comparing(i -> i.language.languageName, String.CASE_INSENSITIVE_ORDER));
        // Without a current version or language, DcUpdateOptions treats the selection as needing
        // an upload.
        return new DcUpdateOptions(b, mostRecent.toArray(EMPTY_LIST));
    }

    /**
     * Returns information about the specified equipment.
     *
     *  @param equipment equipment to manage
     *  @return the best update (or change of language) possible for the specified equipment.
     */
    @Nullable
    public Info getInfoFor(@NotNull DcEquipmentBase equipment) {
        Info mostRecent = null;

        if (equipment.model.canUpdate()) {
            for (var i : records) {
                if (i.bootloader == equipment.model.bootloader) {
                    if (i.language == equipment.language) {
                        //  The newest update for the language currently used. If the version installed
                        //  is newer, no update is possible for the equipment.

                        if (i.version.compareTo(equipment.firmwareVersion) >= 0) {
                            return i;
                        }
                    } else if (i.language == DcLanguage.English) {
                        //  An English version with an internal version that can be flashed over the existing one.
                        //  The first one found is kept and the others are ignored.

                        if (mostRecent == null && i.version.compareTo(equipment.firmwareVersion) >= 0) {
                            mostRecent = i;
                        }
                    }
                }
            }
        }

        return mostRecent;
    }

    public void logAllInfo() {
        // The dump is skipped entirely when the info level is off.
        if (Log.isInfoEnabled()) {
            for (var i: records) {
                UpdateInfoDump.info(Log, i);
            }
        }
    }
}
