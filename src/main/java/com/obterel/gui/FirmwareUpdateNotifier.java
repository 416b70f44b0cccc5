package com.obterel.gui;

import com.obterel.dc.DcVersion;
import com.obterel.http.DcUpdateOptions;
import com.obterel.tasks.DcToolContext;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.dalvavex.lib.javafx.SceneNavigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class (task) for {@link HomeController} that compares the firmware update options held by the
 * tool context with the connected dive computer.
 *
 * This class is instantiated mainly as a data holder with constructor collecting context data to set
 * up the notification task and using UI resource bundle texts to set dialog labels and messages.
 * When run, it asks the user whether to upload a newly available firmware.
 */
public class FirmwareUpdateNotifier implements Runnable {

    /**
     * Stays null unless both a DC connection and an update descriptor exist; it is then assigned
     * inside the third condition of the constructor chain.
     */
    private @Nullable DcUpdateOptions options;
    private @NotNull String actionLabel;
    private @NotNull String statusMessage;
    private @NotNull String forceActionLabel;
    private @NotNull String forceStatusMessage;
    /**
     * Set only when updates are available; cleared by askToUpdate once the user answers the
     * dialog, so the prompt is shown at most once per answered dialog.
     */
    private boolean notifyUpdate;
    private boolean forceUpdateAvailable = false;

    /**
     * Constructs notifier task performing a one-time initialization using DC update options.
     * Labels and messages are chosen depending on DC connection, update descriptor and update
     * options available in the tool context.
     */
    public FirmwareUpdateNotifier() {
        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        // Only the language-switch branch and the up-to-date branch set this back to true; every
        // other outcome leaves the forced update unavailable.
        forceUpdateAvailable = false;
        forceActionLabel = bundle.getString("home_button_force_update");
        forceStatusMessage = bundle.getString("notifier_status_msg_firmware_force_update");
        if (! context.hasDcConnection()) {
            actionLabel = bundle.getString("home_button_update");
            statusMessage = bundle.getString("notifier_status_msg_no_dc_connected");
        }
        else if (! context.hasUpdateDescriptor()) {
            actionLabel = bundle.getString("home_button_update");
            statusMessage = bundle.getString("notifier_status_msg_no_update_info");
        }
        else if ((options = context.getUpdateOptions()) == null) {
            actionLabel = bundle.getString("home_button_update");
            statusMessage = bundle.getString("notifier_status_msg_no_dc_update_info");
        }
        else if (options.hasUpdates()) {
            notifyUpdate = true;
            actionLabel = bundle.getString("home_button_update");
            // The status text names the selected version, so getSelectedVersion must be non-null
            // whenever hasUpdates is true.
            Object[] args = { options.getSelectedVersion().toString() };
            statusMessage = new MessageFormat(bundle.getString(
                    "notifier_status_msg_new_firmware_available")).format(args);
        }
        else if (options.hasFirmware() && options.hasLanguages()) {
            forceUpdateAvailable = true;
            actionLabel = bundle.getString("home_button_switch_lang");
            statusMessage = bundle.getString("notifier_status_msg_change_dc_lang");
        }
        else if (options.hasUploads()) {
            actionLabel = bundle.getString("home_button_upload");
            statusMessage = bundle.getString("notifier_status_msg_dc_requires_firmware");
        }
        else {
            forceUpdateAvailable = true;
            actionLabel = bundle.getString("home_button_update");
            statusMessage = bundle.getString("notifier_status_msg_firmware_up_to_date");
        }
    }

    /**
     * Provides firmware update options used by notifier actions to control responses.
     *
     * @return DC firmware update options
     */
    @Nullable DcUpdateOptions getUpdateOptions() {
        return options;
    }

    /**
     * Provides the status line message for firmware updates or downloads.
     *
     * @return status line message
     */
    @NotNull String getStatusMessage() { return statusMessage; }

    /**
     * Provides the status message for a forced firmware update.
     *
     * @return forced update message
     */
    @NotNull String getForceStatusMessage() { return forceStatusMessage; }

    /**
     * Provides localised label for the action button triggering status action.
     *
     * @return status action button label
     */
    @NotNull String getActionLabel() { return actionLabel; }

    /**
     * Provides localised label for the action button triggering forced update.
     *
     * @return forced update button label
     */
    @NotNull String getForceActionLabel() { return forceActionLabel; }

    /**
     * Tells if DC update options for upload to DC are available.
     *
     * @return true if uploads are available
     */
    boolean hasUploads() {
        return options != null && options.hasUploads();
    }

    /**
     * Tells whether the user should be asked to update: an update notification is pending,
     * update options are set and either no firmware is known or updates are available.
     *
     * @return true if the user should be notified
     */
    boolean shouldNotify() {
        // notifyUpdate is only set when hasUpdates was true, so the hasFirmware test only matters
        // if the options change after construction.
        return notifyUpdate && options != null && (! options.hasFirmware() || options.hasUpdates());
    }

    /**
     * Tells whether this options allow firmware update or loading language options
     *
     * @return true if firmware update or language loading are allowed
     */
    boolean couldForceUpdate() {
        return forceUpdateAvailable;
    }

    /**
     * Asks firmware update in a modal dialog informing user that a new firmware is available
     * and confirms or cancels the upload.
     */
    private void askToUpdate() {
        if (options != null) {
            // A null current version means the DC firmware could not be read, so the dialog
            // switches to the upload wording and the "unreadable" placeholder.
            DcVersion dcVersion = options.getCurrentVersion();
            DcVersion updVersion = options.getSelectedVersion();
            ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
            final SceneNavigator navigator = SceneNavigator.getInstance();
            Object[] args = {
                    updVersion.toString(), dcVersion != null ? dcVersion.toString()
                    : bundle.getString("subpanel_dc_info_unreadable"),
            };
            MessageFormat formatter = new MessageFormat(bundle.getString(dcVersion != null ?
                    "notifier_dialog_text_new_firmware_available" :
                    "notifier_dialog_text_dc_requires_upload"));
            //@formatter:off
            Alert notifyDialog = new Alert(Alert.AlertType.INFORMATION,
                    formatter.format(args),
                    new ButtonType(bundle.getString("notifier_dialog_button_later"), ButtonBar.ButtonData.CANCEL_CLOSE),
                    new ButtonType(bundle.getString(dcVersion != null ? "notifier_dialog_button_now" :
                            "notifier_dialog_button_upload_now"), ButtonBar.ButtonData.OK_DONE));
            //@formatter:on
            notifyDialog.setTitle(bundle.getString(dcVersion != null ?
                    "notifier_dialog_title" : "notifier_dialog_title_upload"));
            notifyDialog.setHeaderText(bundle.getString(dcVersion != null ?
                    "notifier_dialog_header" : "notifier_dialog_header_upload"));
            // Owning the dialog by the current window keeps it modal over the application rather
            // than floating free.
            notifyDialog.initOwner(navigator.getCurrentWindow());
            Optional<ButtonType> button = notifyDialog.showAndWait();
            // Closing the dialog without a button leaves notifyUpdate set, so the next run asks
            // again; choosing either button stops further prompts.
            if (button.isPresent()) {
                notifyUpdate = false;
                if (button.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    // Only the OK_DONE button moves on to the upload page; "later" just dismisses
                    // the dialog.
                    navigator.slideTo(UploadController.class, false);
                }
            }
        }
    }

    @Override
    public void run() {
        // Meant to be run on the JavaFX thread, since askToUpdate shows a blocking modal dialog.
        if (shouldNotify()) {
            askToUpdate();
        }
    }

}
