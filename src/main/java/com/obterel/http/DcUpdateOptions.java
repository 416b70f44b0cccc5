package com.obterel.http;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcVersion;
import com.obterel.tasks.DcToolContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the firmware versions and languages that can be uploaded to a DC.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DcUpdateOptions {
    private final boolean forceFirmwareUpload;

    //  Fields set/initialised at creation
    @NotNull
    private final DcBootloader bootloader;
    @NotNull
    private final DcLanguage defaultLanguage;
    @NotNull
    private final RatioFwUpdates.Info[] availUpdates;
    private final boolean canSwitch;

    //  Fields set at creation
    @Nullable
    private DcLanguage currentLanguage;
    @Nullable
    private DcVersion currentVersion;

    //  Fields that must be reset every time the selected language is changed
    private RatioFwUpdates.Info selectedInfo;
    private boolean selectedIsUpdate;
    private boolean selectedIsSwitch;
    private boolean selectedNeedsUpload;
    private boolean selectedIsOneWaySwitch;

    DcUpdateOptions(@NotNull DcBootloader bootloader,
                    @NotNull RatioFwUpdates.Info[] availUpdates,
                    @Nullable DcVersion currentVersion,
                    @Nullable DcLanguage currentLanguage) {
        // The array must hold at least one entry, because the selection below needs an Info to
        // point at. The assertion only runs with assertions enabled; otherwise an empty array ends
        // in the IllegalStateException from getInfoForLanguage.
        assert(availUpdates.length > 0);

        final var context = DcToolContext.getInstance();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // When set, selectedNeedsUpload is always true, whatever the versions.
        forceFirmwareUpload = Boolean.getBoolean("forceFirmwareUpdate");
        if (forceFirmwareUpload) {
            final var log = LoggerFactory.getLogger(DcUpdateOptions.class);
            log.warn("Application always allow uploads/updates. Remove forceFirmwareUpdate=true from production builds.");
        }

        this.bootloader = bootloader;
        this.defaultLanguage = context.getFirmwareDefaultLanguage();

        this.availUpdates = availUpdates;
        this.currentVersion = currentVersion;
        this.currentLanguage = currentLanguage;

        // Offering more than one language makes hasUploads true even when the selected language
        // needs no upload.
        this.canSwitch = availUpdates.length > 1;
        // The selection must come first, because recomputePredicates reads selectedInfo. A null
        // current language resolves to the default language, or to English.
        setSelectedLanguage(currentLanguage);
        recomputePredicates();
    }

    DcUpdateOptions(@NotNull DcBootloader bootloader,
                    @NotNull RatioFwUpdates.Info[] availUpdates) {
        this(bootloader, availUpdates, null, null);
    }

    //  Getters for capabilities
    public boolean hasFirmware() { return currentVersion != null && currentLanguage != null; }
    public boolean hasUploads() { return selectedNeedsUpload || canSwitch; }
    public boolean hasUpdates() { return selectedIsUpdate; }
    public boolean hasLanguages() { return canSwitch; }

    //  Getters for languages
    @NotNull
    public DcLanguage[] getLanguages() {
        // The order follows availUpdates, which the factory methods sort by language name.
        final var r = new DcLanguage[availUpdates.length];
        int i = 0;
        for (var info : availUpdates) {
            r[i++] = info.language;
        }
        return r;
    }

    //  Getters for information about the current DC
    @NotNull public DcBootloader getCurrentBootloader() { return bootloader; }
    @Nullable public DcVersion getCurrentVersion() { return currentVersion; }
    @Nullable public DcLanguage getCurrentLanguage() { return currentLanguage; }

    //  Getters for information about firmware updates that can be uploaded
    @NotNull
    public RatioFwUpdates.Info getSelectedInfo() { return selectedInfo; }

    // selectedInfo is assigned in the constructor and never cleared, so these never return null.
    @NotNull public DcVersion getSelectedVersion() { return selectedInfo.version; }
    @NotNull public DcLanguage getSelectedLanguage() { return selectedInfo.language; }

    //  Getters for predicates based on what can be uploaded
    public boolean mayUpload() { return selectedNeedsUpload; }
    public boolean isNonDefaultSwitch() { return selectedIsSwitch; }
    public boolean isUpdate() { return selectedIsUpdate; }
    public boolean isOneWaySwitch() { return selectedIsOneWaySwitch; }

    //
    //  Private utilities
    //

    /**
     * Checks if updates exists for the specified language.
     * @param l language to get the version for.
     * @return true if the language has an associated update, false otherwise.
     */
    private boolean isLanguageAvailable(@NotNull DcLanguage l) {
        for (var i : availUpdates) {
            if (i.language == l) { return true; }
        }
        return false;
    }

    /**
     * Retrieves the update information associated to a specific language.
     * @param l language to get the version for.
     * @return the update information for the requested language.
     * @throws IllegalStateException in case of invalid language parameter.
     */
    @NotNull
    private RatioFwUpdates.Info getInfoForLanguage(@NotNull DcLanguage l) {
        for (var i : availUpdates) {
            if (i.language == l) { return i; }
        }

        //  No version for the specified language available (this is not the
        //  same as having an infinitely old firmware).
        throw new IllegalStateException("Update info not found for language: " + l);
    }

    /**
     * Checks if at least one available update has a version older than the selected one.
     * @return true if at least one available update is older than the selected update.
     */
    private boolean isOneWayUpload() {
        final var selectedVersion = selectedInfo.version;
        for (var i : availUpdates) {
            // For example, with 1.2 and 1.5 offered, selecting 1.5 gives true and selecting 1.2
            // gives false.
            if (i.version.compareTo(selectedVersion) < 0) { return true; }
        }
        return false;
    }

    //
    //  Utilities that use the rest of the class to do their stuff
    //

    /**
     * Selects the language to use when uploading a new firmware to the DC.
     * <p><b>NOTE:</b> this method adjust the selected language if the specified
     * language is not available for uploading.</p>
     *
     * @param newLanguage current preferred language for firmware uploads
     */
    public void selectLanguage(@Nullable DcLanguage newLanguage) {
        // selectedInfo is always set after construction, so the old language can be read from it.
        @NotNull final var oldLanguage = selectedInfo.language;
        setSelectedLanguage(newLanguage);
        // This compares against the requested language, not the resolved one, so a request that
        // falls back to the current selection still recomputes. Recomputing only reads state, so
        // the extra pass changes nothing.
        if (oldLanguage != newLanguage) {
            recomputePredicates();
        }
    }

    /**
     * Uses the specified language for firmwate uploads. If the language isn't
     * available, the default language is used instead, or English if the
     * default language isn't available either.
     *
     */
    private void setSelectedLanguage(@Nullable DcLanguage newLanguage) {
        DcLanguage fallbackLanguage;

        // Resolution order: the requested language, then the firmware default language, then
        // English.
        if (newLanguage != null && isLanguageAvailable(newLanguage)) {
            fallbackLanguage = newLanguage;
        } else {
            //  We use English language if the default language isn't available.
            fallbackLanguage = isLanguageAvailable(defaultLanguage) ? defaultLanguage : null;
        }

        if (fallbackLanguage == null) {
            //  The default language isn't available, either: English must be.

            assert(isLanguageAvailable(DcLanguage.English));
            fallbackLanguage = DcLanguage.English;
        }

        selectedInfo = getInfoForLanguage(fallbackLanguage);
    }

    /**
     * Retests all the predicates related to the currently selected language.
     * <p>This method should be called after creating a new object or
     * selecting a different language.</p>
     */
    private void recomputePredicates() {
        assert(selectedInfo != null);
        // With no installed version this is never an update, yet the upload flag below is still
        // set.
        selectedIsUpdate = currentVersion != null && currentVersion.compareTo(selectedInfo.version) < 0;

        // With no known current language, a switch is measured against the firmware default
        // language.
        selectedIsSwitch =
                (currentLanguage != null && currentLanguage != selectedInfo.language) ||
                        (currentLanguage == null && defaultLanguage != selectedInfo.language);

        // A DC without an installed version always needs an upload.
        selectedNeedsUpload = forceFirmwareUpload || selectedIsUpdate || selectedIsSwitch || currentVersion == null;

        // True only for an upload that changes language while an offered version is older than the
        // selected one.
        selectedIsOneWaySwitch =
                selectedNeedsUpload &&
                        selectedIsSwitch &&
                        isOneWayUpload();
    }
}
