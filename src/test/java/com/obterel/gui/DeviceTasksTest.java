/*
 * Runs the tasks that the Welcome, Upload, Sync and Reset screens start, each on the test thread
 * through Fx.run. They run against a DC plugged in by Device.connect and the web services that
 * WebServices starts for the whole run. Every test shares the DcToolContext singleton, so what one
 * task stores there is what later tasks and assertions read, such as the update options from the
 * update check or the descriptor read at Connect. Task messages are compared with texts from the
 * context's own bundle.
 */
package com.obterel.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.Device;
import com.obterel.Fx;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.tasks.ConfigureOnlineServicesTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.ResetUserSettingsTask;
import com.obterel.tasks.SetDiveComputerOwnerNameTask;
import com.obterel.tasks.SyncClockTask;
import com.obterel.tasks.UpdateHardwareInfoTask;
import com.obterel.tasks.UploadFirmwareTask;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.DeviceStandIn.Kind;

/**
 * The Welcome, Upload, Sync and Reset jobs: their tasks built and chained as their controllers do, against the
 * device and web stand-ins.
 */
class DeviceTasksTest {
    /**
     * The same instance in every test, so state left by one task carries over.
     */
    private final DcToolContext context = DcToolContext.getInstance();
    private final ResourceBundle bundle = context.getLocalisedTextBundle();

    /**
     * Welcome's update check (WelcomeController.runCheckUpdates); returns the title of the application-update
     * dialog it offers.
     */
    private String checkUpdates() throws Exception {
        // The toolkit must run before the task, whose message and dialog go through the FX thread.
        Fx.start();
        ConfigureOnlineServicesTask task = new ConfigureOnlineServicesTask();
        assertEquals(bundle.getString("task_status_msg_ok_got_updates"), Fx.run(task));
        assertEquals(Boolean.TRUE, task.get());
        // the application-update dialog it offers: its "later" button is pressed
        return Fx.onFx(() -> {
            // A copy is walked, because firing the button closes the window and so changes the
            // live window list.
            for (Window window : List.copyOf(Window.getWindows())) {
                // The first window whose root is a DialogPane counts as the offered dialog; null
                // comes back when none is open.
                if (window.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    for (ButtonType type : pane.getButtonTypes())
                        if (type.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE)
                            ((Button) pane.lookupButton(type)).fire();
                    return ((Stage) window).getTitle();
                }
            }
            return null;
        });
    }

    @Test
    void updateCheckThenNotifierThenUploadEndsWithoutUploader() throws Exception {
        // The update check runs first so that the context holds the update data that the notifier
        // and Upload read after Connect.
        assertEquals(bundle.getString("notifier_dialog_title_app"), checkUpdates());
        try (Device device = Device.connect(Kind.DC)) {
            // after Connect, as WelcomeController and TabMainController read it
            FirmwareUpdateNotifier notifier = context.getUpdateNotifier();
            // 4.2.0 is the version the update descriptor offers, newer than the 4.1.21 that the DC
            // reports.
            assertEquals(MessageFormat.format(bundle.getString("notifier_status_msg_new_firmware_available"), "4.2.0"),
                    notifier.getStatusMessage());
            assertTrue(notifier.shouldNotify());
            // what Upload's language chooser lists
            assertEquals(Set.of(DcLanguage.German, DcLanguage.Italian, DcLanguage.English),
                    Set.of(context.getUpdateOptions().getLanguages()));

            UploadFirmwareTask upload = new UploadFirmwareTask();
            // The bootloader never answers, so the upload ends with this message and a null
            // result.
            assertEquals(bundle.getString("task_status_msg_err_uploader_not_started"), Fx.run(upload));
            assertNull(upload.get());
        }
    }

    @Test
    void syncSetsTheDeviceClock() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            SyncClockTask task = new SyncClockTask(bundle.getString("task_status_msg_ok_dc_clock_sync"));
            assertEquals(bundle.getString("task_status_msg_ok_dc_clock_sync"), Fx.run(task));
            assertEquals(Boolean.TRUE, task.get());
            // abs() accepts a device clock up to five seconds ahead of or behind this machine.
            assertTrue(Duration.between(device.standIn.time(), Instant.now()).abs().getSeconds() < 5);
        }
    }

    @Test
    void resetThenHardwareInfoReadAgain() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            // A name is set first so that the reset has something visible to clear.
            Fx.run(new SetDiveComputerOwnerNameTask("DIVER"));
            assertEquals("DIVER", device.standIn.ownerName());
            // Kept to show afterwards that reading the hardware info stored a new descriptor.
            DcEquipmentBase before = context.getDcDescriptor();

            ResetUserSettingsTask reset = new ResetUserSettingsTask();
            assertEquals(bundle.getString("task_status_msg_ok_dc_reset"), Fx.run(reset));
            assertEquals(Boolean.TRUE, reset.get());
            assertEquals("", device.standIn.ownerName());

            // Given the reset's success text, which the task reports as its own last message.
            UpdateHardwareInfoTask info = new UpdateHardwareInfoTask(bundle.getString("task_status_msg_ok_dc_reset"));
            assertEquals(bundle.getString("task_status_msg_ok_dc_reset"), Fx.run(info));
            assertEquals(Boolean.TRUE, info.get());
            // assertNotSame proves that the context's descriptor was replaced by a new object, not
            // kept.
            assertNotSame(before, context.getDcDescriptor());
        }
    }
}
