/*
 * Fills a device information subpanel from the shared DcToolContext: model, firmware version with
 * optional language, serial number, connection port and a device image, plus an optional tool
 * title and description. update reads the current connection state and rewrites every label; it
 * runs once from initialize and again on each DeviceChangedEvent posted to the default EventBus,
 * which the constructor subscribes to. Every injected control is null-checked, so layouts that
 * omit some of them still work.
 */
package com.obterel.gui;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.dalvavex.lib.javafx.EventBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceInfoController implements Initializable {

    @FXML
    private ImageView dcImage;
    @FXML
    private Label dcModel;
    @FXML
    private Label dcVersion;
    @FXML
    private Label dcSerial;
    @FXML
    private Label dcPort;
    @FXML
    private Label toolTitle;
    @FXML
    private Label toolDescription;

    /**
     * FXMLLoader builds the controller before injecting its fields, so an event can reach update
     * while they are still null; the null checks in update cover that case.
     */
    public DeviceInfoController() {
        EventBus.getDefault().register(e -> update(), DeviceChangedEvent.class);
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // First fill, once the injected controls exist.
        update();
    }

    /**
     * Must not be called while the title is bound by bindToolTitle, since setting a bound JavaFX
     * property throws; call unbindToolTitle first. Null and empty text both hide the label and
     * leave its old text in place.
     */
    void setToolTitle(@Nullable final String text) {
        if (toolTitle != null) {
            if (text == null || text.isEmpty()) {
                // No text: hide title
                toolTitle.setVisible(false);
            } else {
                // Replace title text and make subpanel visible
                toolTitle.setText(text);
                toolTitle.setVisible(true);
            }
        }
    }

    /**
     * Same rules as setToolTitle, applied to the description label and its binding.
     */
    void setToolDescription(@Nullable final String text) {
        if (toolDescription != null) {
            if (text == null || text.isEmpty()) {
                // No text: hide description
                toolDescription.setVisible(false);
            } else {
                // Replace description text and make subpanel visible
                toolDescription.setText(text);
                toolDescription.setVisible(true);
            }
        }
    }

    /**
     * Text follows the given property and visibility follows its non-emptiness, so an empty string
     * hides the label without unbinding.
     */
    void bindToolTitle(@NotNull final StringProperty property) {
        if (toolTitle != null) {
            toolTitle.textProperty().bind(property);
            toolTitle.visibleProperty().bind(property.isNotEmpty());
        }
    }

    /**
     * After unbinding, the label keeps the last bound text and visibility as plain values until
     * they are set again.
     */
    void unbindToolTitle() {
        if (toolTitle != null) {
            toolTitle.textProperty().unbind();
            toolTitle.visibleProperty().unbind();
        }
    }

    void bindToolDescription(@NotNull final StringProperty property) {
        if (toolDescription != null) {
            toolDescription.textProperty().bind(property);
            toolDescription.visibleProperty().bind(property.isNotEmpty());
        }
    }

    void unbindToolDescription() {
        if (toolDescription != null) {
            toolDescription.textProperty().unbind();
            toolDescription.visibleProperty().unbind();
        }
    }

    void update() {
        // Collect info from passed descriptors...
        final DcToolContext context = DcToolContext.getInstance();
        if (context.hasDcConnection()) {
            final ResourceBundle rb = context.getLocalisedTextBundle();

            String model;
            String firmware;
            String language;
            String serial;
            String port;
            Image image;

            // Port is available regardless bootloader or firmware
            port = context.getDcConnection().getPortName();

            // If running firmware...
            if (context.hasDcDescriptor()) {
                // Firmware path: all values come from the equipment descriptor; language becomes
                // null when unknown so the shorter version pattern is picked below.
                final DcEquipmentBase dcDesc = context.getDcDescriptor();
                model = dcDesc.model.commonName;
                firmware = dcDesc.firmwareVersion.toString();
                language = (dcDesc.language != DcLanguage.Unknown) ? dcDesc.language.languageName : null;
                serial = dcDesc.serialNumber.toString();
                image = DcImageLoader.getImageForModel(dcDesc.model);
            } else if (context.hasDcBootloader()) {
                // If running bootloader...
                final DcBootloader dcBootloader = context.getDcBootloader();
                // Bootloader path: only model and image are known; firmware and serial show the
                // localised unreadable text and no language is shown.
                model = dcBootloader.commonName;
                firmware = rb.getString("subpanel_dc_info_unreadable");
                language = null;
                serial = rb.getString("subpanel_dc_info_unreadable");
                image = DcImageLoader.getImageForBootloader(dcBootloader);
            } else {
                // Unlikely... but still: default everything to unreadable
                model = rb.getString("subpanel_dc_info_unreadable");
                firmware = rb.getString("subpanel_dc_info_unreadable");
                language = null;
                serial = rb.getString("subpanel_dc_info_unreadable");
                // Neither descriptor nor bootloader: the model is unreadable too and a generic
                // image is used.
                image = DcImageLoader.getImage("dc");
            }

            // Update gui...
            if (dcModel != null) {
                dcModel.setText(model);
            }
            if (dcVersion != null) {
                // With language null the non-language key is chosen, yet both arguments are still
                // passed; MessageFormat ignores arguments a pattern never references. For example
                // firmware "1.2" with no language only fills placeholder {0}.
                final MessageFormat mf = new MessageFormat(rb.getString(language != null
                        ? "subpanel_dc_info_firmware_ver_lang" : "subpanel_dc_info_firmware_ver"));
                dcVersion.setText(mf.format(new Object[] {firmware, language}));
            }
            if (dcSerial != null) {
                final MessageFormat mf = new MessageFormat(rb.getString("subpanel_dc_info_serial_nr"));
                dcSerial.setText(mf.format(new Object[] {serial}));
            }
            if (dcPort != null) {
                final MessageFormat mf = new MessageFormat(rb.getString("subpanel_dc_info_conn_port"));
                dcPort.setText(mf.format(new Object[] {port}));
            }
            if (dcImage != null) {
                dcImage.setImage(image);
            }
        } else {
            // No connection: each label shows a dash and the image is cleared, so values of a
            // previously connected device are not left on screen.
            if (dcModel != null) {
                dcModel.setText("-");
            }
            if (dcVersion != null) {
                dcVersion.setText("-");
            }
            if (dcSerial != null) {
                dcSerial.setText("-");
            }
            if (dcPort != null) {
                dcPort.setText("-");
            }
            if (dcImage != null) {
                dcImage.setImage(null);
            }
        }
    }
}
