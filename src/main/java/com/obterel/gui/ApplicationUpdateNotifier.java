/*
 * Decides at construction whether a newer application build is published and, when run, asks the
 * user to update. The constructor reads the latest release info from the shared context's update
 * descriptor and compares its semantic version with the running build's version. run() shows a
 * localised dialog only while an update is available and the user has not yet answered. Choosing
 * "now" opens the download page in the browser and quits. When there is no descriptor or no
 * release info, both versions stay null and every check returns false.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.http.RatioSwUpdates;
import com.obterel.tasks.DcToolContext;

import de.skuzzle.semantic.Version;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.dalvavex.lib.javafx.SceneNavigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUpdateNotifier implements Runnable {
    private Version currentVersion;
    private Version latestVersion;
    private String latestUrl;

    private boolean updateAvailable;
    private boolean notifyUpdate;

    public ApplicationUpdateNotifier() {
        // Boolean.getBoolean reads the JVM system property of that name and is true only for the
        // text "true", ignoring case.
        boolean forceUpdate = Boolean.getBoolean("forceApplicationUpdate");
        if (forceUpdate) {
            Logger logger = LoggerFactory.getLogger(ApplicationUpdateNotifier.class);
            logger.warn("Application always allow updates. Remove forceApplicationUpdate=true from production builds.");
        }
        DcToolContext instance = DcToolContext.getInstance();
        if (instance.hasUpdateDescriptor()) {
            RatioSwUpdates.Info latest = instance.getUpdatesDescriptor().software.getInfo();
            if (latest != null) {
                currentVersion = Version.parseVersion(DcToolBuildConst.VERSION);
                latestVersion  = Version.parseVersion(latest.version);
                latestUrl = latest.url;
                // For example, running 1.2.0 against latest 1.3.0 compares negative, so an update
                // is available; an equal or newer running build counts only when forced.
                updateAvailable = forceUpdate || currentVersion.compareTo(latestVersion) < 0;
                notifyUpdate = true;
            }
        }
    }

    public boolean mayUpdate() {
        return currentVersion != null && latestVersion != null && updateAvailable;
    }

    public boolean shouldNotify() {
        return mayUpdate() && notifyUpdate;
    }

    /**
     * Needs both versions parsed, so call it only after mayUpdate() is true, as run() does.
     */
    public void askToUpdate() {
        ResourceBundle messages = DcToolContext.getInstance().getLocalisedTextBundle();
        SceneNavigator navigator = SceneNavigator.getInstance();

        MessageFormat msgFormat = new MessageFormat(messages.getString("notifier_dialog_text_new_app_available"));
        // Placeholder {0} receives the latest version and {1} the running one.
        String msgText = msgFormat.format(new Object[] {latestVersion.toString(), currentVersion.toString() });
        Alert alert = new Alert(
                Alert.AlertType.INFORMATION, msgText,
                new ButtonType(messages.getString("notifier_dialog_button_later"), ButtonBar.ButtonData.CANCEL_CLOSE),
                new ButtonType(messages.getString("notifier_dialog_button_now"), ButtonBar.ButtonData.OK_DONE)
        );
        alert.setTitle(messages.getString("notifier_dialog_title_app"));
        alert.setHeaderText(messages.getString("notifier_dialog_header_app"));
        alert.initOwner(navigator.getCurrentWindow());

        // showAndWait blocks until the dialog closes; any chosen button clears notifyUpdate, so
        // later run() calls stay silent.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            notifyUpdate = false;
            if (result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                DcToolApplication.openDefaultBrowserTo(latestUrl);
                // The browser is asked to open first, then the application quits.
                SceneNavigator.getInstance().quit();
            }
        }
    }

    @Override
    public void run() {
        if (shouldNotify()) {
            askToUpdate();
        }
    }
}
