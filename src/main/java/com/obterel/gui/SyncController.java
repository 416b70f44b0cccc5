package com.obterel.gui;

import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SyncClockTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DC clock sync page display and provides user action handling to
 * perform the DC clock synchronisation.
 *
 * @see SyncClockTask
 */
public final class SyncController extends DcTaskController {

    public static final String FXML_LAYOUT = "/gui/sync.fxml";

    private static final Logger Log = LoggerFactory.getLogger(SyncController.class);

    @FXML private Node deviceInfo;
    @FXML private DeviceInfoController deviceInfoController;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        super.initialize(url, bundle);
        deviceInfoController.setToolTitle(bundle.getString("sync_msg_title"));
        deviceInfoController.setToolDescription(bundle.getString("sync_msg_description"));
    }

    /**
     * The actual task for synchronising the DC clock.
     *
     * @see SyncClockTask
     */
    @Override
    protected @Nullable DcTask<Boolean> newTask(final int step) {
        // A single-step sequence: step 0 syncs the clock and any later step returns null to stop.
        switch (step) {
            case 0:
                return new SyncClockTask(DcToolContext.getInstance().getLocalisedTextBundle()
                        .getString("task_status_msg_ok_dc_clock_sync"));
            default:
                return null;
        }
    }

}
