package com.obterel.tasks;

import com.obterel.DcToolAgent;
import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcFeatures;
import com.obterel.dc.DcLanguage;
import com.obterel.gui.FirmwareUpdateNotifier;
import com.obterel.http.DcUpdateOptions;
import com.obterel.http.HttpServicesApi;
import com.obterel.http.RatioFwUpdates;
import com.obterel.http.RatioUpdates;
import com.obterel.http.RatioUpgrades;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import net.dalvavex.lib.util.LogbackConfigurator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton that stores and manages state for the entire application.
 * <p>
 * Its initialization is made progressively while the application proceeds through the initial hand-shaking.
 *
 * @apiNote This class can normally be accessed using the {@link #getInstance()} singleton.
 */
public class DcToolContext {

    /**
     * Describes the run mode of the application.
     */
    public enum Mode {
        /**
         * {@link #configure Configure}s the run context for running in command-line mode.
         */
        CLI,

        /**
         * Configures the run context for running in graphical mode.
         */
        GUI
    }

    private static final Logger Log = LoggerFactory.getLogger(DcToolContext.class);
    /**
     * Eagerly created when the class loads, so the locale and text bundle are fixed from then on.
     */
    private static final DcToolContext singleton = new DcToolContext();

    // HTTP Services API
    private final HttpServicesApi httpServicesApi = new HttpServicesApi(DcToolAgent.getUserAgentString());

    // worker thread executor
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // locale (cannot be changed at runtime)
    @NotNull private final Locale currentLocale;
    // GUI text bundle
    @NotNull private final ResourceBundle localisedTextBundle;
    // default language of the firmware
    @NotNull private final DcLanguage firmwareDefaultLanguage;

    // life-cycle attributes
    private volatile Mode mode;
    /**
     * Lifecycle fields are volatile so unsynchronized getters on other threads see the latest
     * write; compound updates are done under the instance lock.
     */
    private volatile RatioUpgrades upgradesDescriptor;
    private volatile RatioUpdates updatesDescriptor;
    private volatile DcConnection dcConnection;
    private volatile DcBootloader dcBootloader;
    private volatile DcEquipmentBase dcDescriptor;
    /**
     * Never null: starts as NONE and is only replaced by values derived from a bootloader or
     * descriptor.
     */
    @NotNull private volatile DcFeatures dcFeatures;
    // DC-specific attributes
    @Nullable private volatile DcUpdateOptions updateOptions;
    /**
     * Cleared whenever the connection, update descriptor, bootloader or descriptor changes, and
     * rebuilt lazily by getUpdateNotifier.
     */
    private volatile FirmwareUpdateNotifier updateNotifier;


    @NotNull
    public static DcToolContext getInstance() {
        return singleton;
    }

    /**
     * Deactivates the constructor: this is a singleton.
     */
    private DcToolContext() {

        Locale locale = null;
        // A forceLocale system property holding a language tag overrides the platform default.
        final String forcedLocale = System.getProperty("forceLocale");
        if (forcedLocale != null)
            locale = Locale.forLanguageTag(forcedLocale);

        if (locale == null) {
            // use default locale
            locale = Locale.getDefault();
            if (locale == null) {
                Log.info("Default locale not defined. Assuming en-US");
                locale = Locale.US;
            }
        } else {
            Log.info("Application uses locale {}. Remove forceLocale=<langTag> from production builds.",
                    locale.toLanguageTag());
        }

        currentLocale = locale;
        firmwareDefaultLanguage = DcLanguage.getLanguageForLocale(locale);
        // Resolves with the standard ResourceBundle fallback; a missing base bundle throws
        // MissingResourceException and the singleton fails to initialise.
        localisedTextBundle = ResourceBundle.getBundle("LocalisedTextBundle", currentLocale);

        mode = null;
        dcFeatures = DcFeatures.NONE;
        updateOptions = null;
        updateNotifier = null;
    }

    @NotNull
    public HttpServicesApi getHttpServicesApi() {
        return httpServicesApi;
    }

    /**
     * @return {@code true} if the application is configured for command-line mode,
     *         {@code false} if it is configured for graphical mode or not yet configured at all
     */
    public boolean isCli() {
        return mode == Mode.CLI;
    }

    /**
     * @return {@code true} if the application is configured for graphical mode,
     *         {@code false} if it is configured for command-line mode or not yet configured at all
     */
    public boolean isGUI() {
        return mode == Mode.GUI;
    }

    /**
     * Retrieves the run mode of this application.
     *
     * @return the run mode of this application
     *
     * @throws IllegalStateException if {@link #configure configure(Mode)} was not invoked yet
     */
    @NotNull
    public Mode getMode() {
        // Read once into a local so the null check and the return see the same value.
        Mode mode = this.mode;
        if (mode == null)
            throw new IllegalStateException("No run mode configured");
        return mode;
    }

    // ---------------------------------------------------------------------------------------------------------
    // service access
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Checks if an upgrade descriptor has been <b>set</b>, that is if the application has checked on-line
     * for upgrade service availability.
     * <p>
     * In other terms, if {@code hasUpgradesDescriptor()} returns {@code true}, subsequent calls to
     * {@link #getUpgradesDescriptor()} succeed.
     *
     * @return {@code true} if an upgrade descriptor is {@link #setUpgradesDescriptor set},
     *         {@code false} if not
     */
    public boolean hasUpgradesDescriptor() {
        return upgradesDescriptor != null;
    }

    /**
     * Retrieves the cached result for the upgrade service availability check as a {@link RatioUpgrades}
     * descriptor object.
     *
     * @return the {@link RatioUpgrades} descriptor generated by an upgrade service availability check
     *
     * @throws IllegalStateException if {@link #hasUpgradesDescriptor() hasUpgradesDescriptor() == false}
     */
    @NotNull
    public RatioUpgrades getUpgradesDescriptor() {
        RatioUpgrades descriptor = upgradesDescriptor;
        if (descriptor == null)
            throw new IllegalStateException("No upgrade descriptor available");
        return descriptor;
    }

    /**
     * Checks if an update descriptor was retrieved. If it is so, it can be subsequently retrieved and inspected.
     *
     * @return {@code true} if an update descriptor is defined, {@code false} if not
     */
    public boolean hasUpdateDescriptor() {
        return updatesDescriptor != null;
    }

    /**
     * Retrieves the last update descriptor retrieved and stored by {@link #setUpdatesDescriptor(RatioUpdates)}.
     *
     * @return the update descriptor, as previously {@link #setUpdatesDescriptor(RatioUpdates) set}
     *
     * @throws IllegalStateException if {@link #hasUpdateDescriptor() hasUpdateDescriptor() == false}
     */
    @NotNull
    public RatioUpdates getUpdatesDescriptor() {
        RatioUpdates descriptor = updatesDescriptor;
        if (descriptor == null)
            throw new IllegalStateException("No update descriptor available");
        return descriptor;
    }

    /**
     * @return {@code true} if the application is connected to a DC
     */
    public boolean hasDcConnection() {
        return dcConnection != null;
    }

    /**
     * Retrieves the DC connection as previously specified with {@link #setDcConnection setDcConnection(DcConnection)}.
     *
     * @return the DC connection
     *
     * @throws IllegalStateException if no DC connection is defined
     */
    @NotNull
    public DcConnection getDcConnection() {
        final DcConnection connection = dcConnection;
        if (connection == null)
            throw new IllegalStateException("No DC connection defined");
        return connection;
    }

    /**
     * @return {@code true} if the DC bootloader was set
     */
    public boolean hasDcBootloader() {
        return dcBootloader != null;
    }

    /**
     * Retrieves the DC bootloader as previously specified with {@link #setDcBootloader setDcBootloader(DcBootloader)}.
     *
     * @return the DC bootloader
     *
     * @throws IllegalStateException if no DC bootloader is defined
     */
    @NotNull
    public DcBootloader getDcBootloader() {
        final DcBootloader bootloader = dcBootloader;
        if (bootloader == null)
            throw new IllegalStateException("No DC bootloader defined");
        return bootloader;
    }

    /**
     * @return {@code true} if the DC descriptor was set
     */
    public boolean hasDcDescriptor() {
        return dcDescriptor != null;
    }

    /**
     * Retrieves the DC descriptor as previously specified with {@link #setDcDescriptor setDcDescriptor(DcEquipmentBase)}.
     *
     * @return the DC descriptor
     *
     * @throws IllegalStateException if no DC descriptor is defined
     */
    @NotNull
    public DcEquipmentBase getDcDescriptor() {
        final DcEquipmentBase descriptor = dcDescriptor;
        if (descriptor == null)
            throw new IllegalStateException("No DC descriptor defined");
        return descriptor;
    }

    // ---------------------------------------------------------------------------------------------------------
    // DC attributes
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Retrieves the features currently associated with the current DC.
     *
     * @return the DC features
     *
     * @implNote If a DC descriptor was not yet initialized, a subset of those features may have
     *           been deduced from the bootloader firmware information
     */
    @NotNull
    public DcFeatures getFeatures() {
        return dcFeatures;
    }

    /**
     * Checks if the equipment is connected and is a diving computer.
     *
     * @return {@code true} if the equipment is connected and it is a diving computer,
     *         {@code false} if not connected or if it is another type of equipment
     */
    public boolean isConnectedToDiveComputer() {

        // A connection alone is not enough: the type comes from the descriptor if set, else the
        // bootloader, and false when neither is known.
        if (dcConnection != null) {

            final DcEquipmentBase descriptor = dcDescriptor;
            if (descriptor != null)
                return descriptor.model.bootloader.isDiveComputer();

            DcBootloader bootloader = dcBootloader;
            if (bootloader != null)
                return bootloader.isDiveComputer();
        }

        return false;
    }

    /**
     * Checks if the equipment is connected and is a wireless transmitter.
     *
     * @return {@code true} if the equipment is connected and is a wireless transmitter, {@code false} if not
     *         connected or if it is some other type of equipment
     */
    public boolean isConnectedToWirelessTx() {

        // Same precedence as isConnectedToDiveComputer: descriptor first, then bootloader.
        if (dcConnection != null) {

            final DcEquipmentBase descriptor = dcDescriptor;
            if (descriptor != null)
                return descriptor.model.bootloader.isWirelessTx();

            DcBootloader bootloader = dcBootloader;
            if (bootloader != null)
                return bootloader.isWirelessTx();
        }

        return false;
    }

    // ---------------------------------------------------------------------------------------------------------
    // DC-specific attributes
    // ---------------------------------------------------------------------------------------------------------

    @Nullable
    public DcUpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    @NotNull
    public FirmwareUpdateNotifier getUpdateNotifier() {
        // Lazily rebuilds the options together with the notifier under the lock, so the notifier
        // is created against current options; options may still end up null when no updates or
        // device are known.
        synchronized (this) {
            if (updateOptions == null)
                updateOptions = newUpdateOptions();
            if (updateNotifier == null)
                updateNotifier = new FirmwareUpdateNotifier();
            return updateNotifier;
        }
    }

    @NotNull
    public Locale getCurrentLocale() {
        return currentLocale;
    }

    @NotNull
    public DcLanguage getFirmwareDefaultLanguage() {
        return firmwareDefaultLanguage;
    }

    @NotNull
    public ResourceBundle getLocalisedTextBundle() {
        return localisedTextBundle;
    }

    /**
     * Configures the context application mode to the specified value. In particular, the log manager gets configured for
     * the specified mode. The run mode can be configured only once.
     *
     * @param mode the mode amongst those available
     *
     * @throws IllegalStateException if run mode has been already configured
     */
    public void configure(@NotNull Mode mode) {

        synchronized (this) {

            if (this.mode != null)
                throw new IllegalStateException("Run mode already configured");

            // Only GUI changes logging; CLI falls through with nothing to do, but the mode is
            // still recorded.
            switch (mode) {

                case GUI:
                    // configure log back to the desired mode and level
                    if (Boolean.getBoolean("forceLogTrace")) {
                        // trace level
                        LogbackConfigurator.configureLevel(3);
                        Log.info("Application configured for log level = trace. Remove forceLogTrace=true from production builds.");
                    } else {
                        // configure logging for production from the XML file
                        LogbackConfigurator.configureFromXmlFile("ratio-toolbox-logback.xml");
                    }
                    break;

                // currently, nothing to do for the other modes
            }

            // Set last, so a failing logging setup leaves the mode unconfigured and configure may
            // be called again.
            this.mode = mode;
        }
    }

    /**
     * Not synchronized and does not reset update options, unlike the other setters.
     */
    public void setUpgradesDescriptor(@NotNull RatioUpgrades descriptor) {
        upgradesDescriptor = descriptor;
    }

    /**
     * Stores the specified update descriptor, previously obtained from a {@link com.obterel.http.HttpServicesApi}
     * method invocation. Such descriptor can be subsequently retrieved with {@link #getUpdatesDescriptor}.
     * <p>
     * <b>Note:</b> Setting this attribute anew has the effect that existing update options are discarded and
     * replaced by new ones, when necessary.
     *
     * @param descriptor the update descriptor
     */
    public void setUpdatesDescriptor(@NotNull RatioUpdates descriptor) {
        synchronized (this) {
            updatesDescriptor = descriptor;
            // Options and notifier are cleared instead of rebuilt here; getUpdateNotifier
            // recreates them on demand.
            updateOptions = null;
            updateNotifier = null;
        }
    }

    /**
     * Stores the specified DC connection into this context.
     * <p>
     * <b>Note:</b> Setting this attribute anew has the effect that existing update options are discarded and
     * replaced by new ones, when necessary.
     *
     * @param connection the DC connection to be stored
     */
    public void setDcConnection(@NotNull DcConnection connection) {
        // The old connection is closed outside the lock so a slow close does not block other
        // context calls.
        DcConnection old;
        synchronized (this) {
            old = dcConnection;
            dcConnection = connection;
            updateOptions = null;
            updateNotifier = null;
        }
        // Closes the previous connection even if the same object is passed again.
        if (old != null)
            // when replacing an open connection, closes the previous one
            old.close();
    }

    /**
     * Stores the specified bootloader into this context. Any existing DC descriptor is discarded.
     * <p>
     * <b>Note:</b> Setting this attribute anew has the effect that existing update options are discarded and
     * replaced by new ones, when necessary.
     *
     * @param bootloader the DC bootloader to be stored
     */
    public void setDcBootloader(@NotNull DcBootloader bootloader) {
        synchronized (this) {
            dcBootloader = bootloader;
            // Bootloader and descriptor are mutually exclusive: setting one always clears the
            // other.
            dcDescriptor = null;
            dcFeatures = DcFeatures.getFromBootloader(bootloader);
            // Rebuilt immediately from the new device state rather than lazily, so
            // getUpdateOptions reflects it without calling getUpdateNotifier.
            updateOptions = newUpdateOptions();
            updateNotifier = null;
        }
    }

    /**
     * Stores the specified DC descriptor into this context. Any existing bootloader is discarded.
     * <p>
     * <b>Note:</b> Setting this attribute anew has the effect that existing update options are discarded and
     * replaced by new ones, when necessary.
     *
     * @param descriptor the DC descriptor to be stored
     */
    public void setDcDescriptor(@NotNull DcEquipmentBase descriptor) {
        synchronized (this) {
            dcBootloader = null;
            dcDescriptor = descriptor;
            dcFeatures = DcFeatures.getFromEquipment(descriptor);
            updateOptions = newUpdateOptions();
            updateNotifier = null;
        }
    }

    /**
     * Executes the specified runnable in background.
     *
     * @param command the runnable to execute
     */
    public void execute(Runnable command) {
        executorService.execute(command);
    }

    /**
     * Performs application shutdown: the {@link ExecutorService} is shut down and the application exits with
     * {@link Platform#exit Platform.exit()} in graphical mode, or with {@code System.exit(0)} otherwise.
     */
    public void exit() {

        // Stops accepting new work, then allows 800 ms for running tasks before interrupting them.
        executorService.shutdown();

        try {
            if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS))
                executorService.shutdownNow();
        } catch (InterruptedException e) {
            // Interruption while waiting still forces the executor down so exit proceeds.
            executorService.shutdownNow();
        }

        // flush buffers
        LogbackConfigurator.shutdown();

        // A context never configured is treated as non-GUI and ends the JVM with status 0.
        if (mode == Mode.GUI) {
            Platform.exit();
        } else {
            System.exit(0);
        }
    }

    @Nullable
    private DcUpdateOptions newUpdateOptions() {
        if (updatesDescriptor != null) {
            final RatioFwUpdates descriptor = updatesDescriptor.firmware;
            if (dcDescriptor != null) {
                return descriptor.getUpdateOptionsFor(dcDescriptor);
            } else if (dcBootloader != null) {
                return descriptor.getUpdateOptionsFor(dcBootloader);
            }
        }
        return null;
    }

}
