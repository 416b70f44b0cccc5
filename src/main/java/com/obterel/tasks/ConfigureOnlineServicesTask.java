/*
 * Background check that prepares on-line services. It probes Internet access, asks the HTTP
 * services API whether upgrades are offered, then downloads update records and stores them in the
 * shared DcToolContext. A cancellation check precedes each step. Every early exit returns null, so
 * only a full download returns true.
 */
package com.obterel.tasks;

import com.obterel.gui.ApplicationUpdateNotifier;
import com.obterel.http.RatioUpdates;
import com.obterel.http.RatioUpgrades;

import java.util.ResourceBundle;

import javafx.application.Platform;

import net.dalvavex.lib.net.InternetAvailable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task implementation, executed as a {@link javafx.concurrent.Worker} to check the Internet connection
 * and services and download the update information.
 */
public class ConfigureOnlineServicesTask extends DcTask<Boolean> {

    private final static Logger Log = LoggerFactory.getLogger(ConfigureOnlineServicesTask.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected Boolean call() {

        final DcToolContext ctx = DcToolContext.getInstance();
        final ResourceBundle text = ctx.getLocalisedTextBundle();

        updateMessage(text.getString("task_status_msg_checking_updates"));
        // Negative work values put the JavaFX task progress into indeterminate mode.
        updateProgress(-1, -1);

        if (shouldStop())
            return null;

        Log.trace("Checking if Internet is available");
        // When the probe fails, RatioUpgrades(false) is still stored. hasUpgradesDescriptor() then
        // becomes true, so later getUpgradesDescriptor() calls do not throw.
        final boolean netAvailable = InternetAvailable.available(1500);
        if (!netAvailable) {
            Log.info("Internet not available, on line services disabled");
            ctx.setUpgradesDescriptor(new RatioUpgrades(false));
            updateMessage(text.getString("task_status_msg_err_no_updates"));
            return null;
        }

        if (shouldStop())
            return null;
        Log.trace("Checking if upgrade service is available");
        final boolean upgradesAvailable = ctx.getHttpServicesApi().upgradesAvailable();
        // This is stored before the update check so it stays set even if the later steps stop
        // early.
        ctx.setUpgradesDescriptor(new RatioUpgrades(upgradesAvailable));

        if (shouldStop())
            return null;
        Log.trace("Checking if application & firmware info is available");
        final RatioUpdates updates = ctx.getHttpServicesApi().checkForUpdates();

        if (shouldStop())
            return null;

        // A null result and empty firmware and software records are handled the same way. The
        // descriptor is not stored, and any earlier one is left in place.
        if (updates == null || (updates.firmware.isEmpty() && updates.software.isEmpty())) {
            updateMessage(text.getString("task_status_msg_err_no_updates"));
            return null;
        }

        // store the descriptor for future uses
        ctx.setUpdatesDescriptor(updates);
        Log.info("Update records downloaded successfully");
        updates.firmware.logAllInfo();
        updateMessage(text.getString("task_status_msg_ok_got_updates"));

        // if not in GUI mode, we're done already
        if (!ctx.isGUI())
            return true;

        // check if the application update dialog can be opened
        final ApplicationUpdateNotifier notifier = new ApplicationUpdateNotifier();
        // call() runs on a worker thread, so the dialog is queued onto the JavaFX application
        // thread.
        if (notifier.shouldNotify())
            Platform.runLater(notifier);
        return true;
    }

}
