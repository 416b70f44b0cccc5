/*
 * Sets up the main tab's buttons from the device state held in the shared DcToolContext, and
 * routes their clicks to other scenes. Update and force-update buttons take their labels, status
 * text and enabled state from the firmware update notifier. Sync and reset are enabled only when a
 * device descriptor exists. Each handler asks SceneNavigator to quit or to slide to the controller
 * of another scene.
 */
package com.obterel.gui;

import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import net.dalvavex.lib.javafx.ParentTab;
import net.dalvavex.lib.javafx.SceneNavigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabMainController implements Initializable {
    private static final Logger Log = LoggerFactory.getLogger(TabMainController.class);
    @ParentTab
    private DcSmartTab parentTab;
    @FXML
    private Button updateButton;
    @FXML
    private Label updateButtonLabel;
    @FXML
    private Button forceUpdateButton;
    @FXML
    private Label forceUpdateButtonLabel;
    @FXML
    private Button syncButton;
    @FXML
    private Button resetButton;
    @FXML
    private Button quitButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Buttons are configured only when a parent tab was injected.
        if (parentTab != null) {
            final DcToolContext ctx = DcToolContext.getInstance();

            // A connection is required, plus either a descriptor or a bootloader; a
            // bootloader-only connection still gets the update buttons.
            if (ctx.hasDcConnection() && (ctx.hasDcDescriptor() || ctx.hasDcBootloader())) {
                final FirmwareUpdateNotifier notifier = ctx.getUpdateNotifier();

                // Update is disabled when a forced update is possible but the update options list
                // no languages; in every other case it is enabled.
                if (notifier.couldForceUpdate() && !notifier.getUpdateOptions().hasLanguages()) {
                    updateButton.setDisable(true);
                } else {
                    updateButton.setDisable(false);
                }

                updateButton.setText(notifier.getActionLabel());
                updateButtonLabel.setText(notifier.getStatusMessage());

                // The force-update button is enabled exactly when the notifier reports that a
                // forced update is possible.
                if (notifier.couldForceUpdate()) {
                    forceUpdateButton.setDisable(false);
                } else {
                    forceUpdateButton.setDisable(true);
                }

                forceUpdateButton.setText(notifier.getForceActionLabel());
                forceUpdateButtonLabel.setText(notifier.getForceStatusMessage());

                // Sync and reset need the descriptor, so a device seen only through its bootloader
                // keeps them disabled.
                if (ctx.hasDcDescriptor()) {
                    syncButton.setDisable(false);
                    resetButton.setDisable(false);
                } else {
                    syncButton.setDisable(true);
                    resetButton.setDisable(true);
                }
            } else {
                // The force-update button is not changed in this branch, and keeps the state and
                // label it had from FXML.
                updateButton.setDisable(true);
                syncButton.setDisable(true);
                resetButton.setDisable(true);
            }

            // Quit is enabled in every branch.
            quitButton.setDisable(false);
        }
    }

    @FXML
    private void handleQuitAction(ActionEvent event) {
        SceneNavigator.getInstance().quit();
    }

    @FXML
    private void handleUpdateAction(ActionEvent event) {
        // Slides to the upload scene and passes false to slideTo, as the sync and reset handlers
        // also do.
        SceneNavigator.getInstance().slideTo(UploadController.class, false);
    }

    @FXML
    private void handleSyncAction(ActionEvent event) {
        SceneNavigator.getInstance().slideTo(SyncController.class, false);
    }

    @FXML
    private void handleResetAction(ActionEvent event) {
        SceneNavigator.getInstance().slideTo(ResetController.class, false);
    }
}
