package com.obterel.gui;

import com.obterel.eventbus.ResetSettingsEvent;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.ResetUserSettingsTask;
import com.obterel.tasks.UpdateHardwareInfoTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;

import net.dalvavex.lib.javafx.EventBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DC reset page display and provides user action handling to
 * perform the DC reset.
 *
 * @see ResetUserSettingsTask
 */
public final class ResetController extends DcTaskController {

    public static final String FXML_LAYOUT = "/gui/reset.fxml";

    private static final Logger Log = LoggerFactory.getLogger(ResetController.class);

    @FXML private Node deviceInfo;
    @FXML private DeviceInfoController deviceInfoController;

    /**
     * Initialises the reset page setting the tool title and description.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        super.initialize(url, bundle);
        deviceInfoController.setToolTitle(bundle.getString("reset_msg_title"));
        deviceInfoController.setToolDescription(bundle.getString("reset_msg_description"));
    }

    /**
     * The actual task for resetting DC user settings and resync hardware
     * after successful reset.
     *
     * @see ResetUserSettingsTask
     * @see UpdateHardwareInfoTask
     */
    @Override
    protected @Nullable DcTask<Boolean> newTask(final int step) {
        // Steps run in order: the settings reset at step 0, then a hardware info refresh at step
        // 1; any other step ends the sequence.
        switch (step) {
            case 0:
                return new ResetUserSettingsTask();
            case 1:
                // The success message is passed to the hardware refresh task because it runs last
                // and reports the outcome of the whole reset.
                return new UpdateHardwareInfoTask(DcToolContext.getInstance().getLocalisedTextBundle()
                        .getString("task_status_msg_ok_dc_reset"));
            default:
                return null;
        }
    }

    /**
     * Handles reset task completion and triggers hardware info update.
     *
     * @param step current completion step
     * @param task completed task
     * @param result task completion result
     *
     * @return next step and action or null if last step completed
     */
    @Override
    protected @Nullable DcTaskCompletion onTaskCompletion(final int step, @NotNull final DcTask<Boolean> task,
            final DcTaskCompletion.@NotNull Result result) {
        switch (step) {
        case 0:
            // A failed or cancelled reset skips the hardware refresh and goes straight to the
            // default completion handling.
            return result == DcTaskCompletion.Result.SUCCEEDED ?
                    // if success then continue in the next step updating hardware info
                    new DcTaskCompletion(DcTaskCompletion.Op.RUN, 1) :
                    // handle completion in default way
                    super.onTaskCompletion(step, task, result);

        case 1:
            // The settings reset event is posted only after the hardware info has been re-read, so
            // listeners see the refreshed device state.
            if (result == DcTaskCompletion.Result.SUCCEEDED) {
                // if success, post a reset settings event broadcasted to all
                // listeners to handle reset settings as they deem:
                EventBus.getDefault().post(new ResetSettingsEvent());
            }
            // no more step to run, leave it to default handler
            return super.onTaskCompletion(step, task, result);

        default:
            return null;
        }

    }

}
