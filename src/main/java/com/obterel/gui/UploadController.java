/*
 * Drives the firmware upload page. It fills the begin subpanel from the update options held in
 * DcToolContext, and it runs up to three tasks in turn through the DcTaskController base class.
 * newTask maps id 0 to the firmware upload, 1 to the hardware info refresh and 2 to the clock
 * sync. onTaskCompletion uses each result and the connection type to decide which id runs next, or
 * which status and buttons to show. The language button opens a chooser, and the chosen language
 * updates the options and rebuilds the subpanel text.
 */
package com.obterel.gui;

import com.obterel.dc.DcLanguage;
import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.http.DcUpdateOptions;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SyncClockTask;
import com.obterel.tasks.UpdateHardwareInfoTask;
import com.obterel.tasks.UploadFirmwareTask;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.text.TextFlow;

import net.dalvavex.lib.javafx.EventBus;
import net.dalvavex.lib.javafx.SceneNavigator;
import net.dalvavex.lib.javafx.TextFlowBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UploadController extends DcTaskController {
    public static final String FXML_LAYOUT = "/gui/upload.fxml";

    private static final Logger Log = LoggerFactory.getLogger(UploadController.class);

    /**
     * One shared builder. The constructor registers its images and style before any message is
     * built, and both the language status and the notice text pass through it.
     */
    private final TextFlowBuilder builder = new TextFlowBuilder();

    @FXML private Node deviceInfo;
    @FXML private DeviceInfoController deviceInfoController;

    @FXML private Parent langChooserSubpanel;
    @FXML private TextFlow currentLangMessage;
    @FXML private Button changeLangButton;
    @FXML private TextFlow standardNoticeMessage;

    /**
     * Registers the info and notice inline images and a textStrong style, mapped to b, with the
     * builder so message text can use them.
     */
    public UploadController() {
        //CHECKSTYLE.OFF: MagicNumber
        builder.declareImage(DcImageLoader.getImage("inline.info.18"), 0, 14)
               .declareImage(DcImageLoader.getImage("inline.notice.18"), 1, 14)
               .declareStyle("textStrong", "b");
        //CHECKSTYLE.ON: MagicNumber
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        deviceInfoController.setToolTitle(resources.getString("uploader_msg_title"));
        deviceInfoController.setToolDescription(resources.getString("uploader_msg_description"));

        // Fills the language status, the notices and the begin button from the current update
        // options; with no options set, nothing changes and only a debug line is logged.
        updateBeginSubpanel();
    }

    /**
     * Returns null for an unknown id, and for id 2 when the device features do not require a clock
     * sync after an update. The hardware info refresh and the clock sync are both given the
     * firmware-uploaded message text.
     */
    @Override
    @Nullable
    protected DcTask<Boolean> newTask(int taskId) {
        DcToolContext toolContext = DcToolContext.getInstance();
        ResourceBundle textBundle = toolContext.getLocalisedTextBundle();
        DcTask<Boolean> task = null;

        switch (taskId) {
            case 0:
                task = new UploadFirmwareTask();
                break;
            case 1:
                task = new UpdateHardwareInfoTask(
                        textBundle.getString("task_status_msg_ok_firmware_uploaded"),
                        toolContext.isConnectedToWirelessTx());
                break;
            case 2:
                if (toolContext.getFeatures().requiresSyncTimeCmdAfterUpdate) {
                    task = new SyncClockTask(textBundle.getString("task_status_msg_ok_firmware_uploaded"));
                }
                break;
        }

        return task;
    }

    /**
     * Chains the tasks by id. Any id outside 0 to 2 yields null, and outcomes not handled here go
     * to the base class handling.
     */
    @Override
    @Nullable
    protected DcTaskCompletion onTaskCompletion(int taskId, @NotNull DcTask<Boolean> task, @NotNull DcTaskCompletion.Result result) {
        DcToolContext toolContext = DcToolContext.getInstance();
        ResourceBundle bundle = toolContext.getLocalisedTextBundle();
        DcTaskCompletion newState;

        switch (taskId) {
            case 0:
                if (result == DcTaskCompletion.Result.SUCCEEDED) {
                    // A successful upload on a cradle-connected dive computer shows an ok status
                    // with a next button for task 1, while a direct wireless transmitter link
                    // starts task 1 at once. Success with neither connection, or any other result,
                    // reaches the base handling.
                    if (toolContext.isConnectedToDiveComputer()) {
                        // if we're connected via cradle to a dive computer:
                        newState = new DcTaskCompletion(bundle)
                                .withStatus("icon.ok", "task_status_msg_ok_dc_updated")
                                .withNextButton(DcTaskCompletion.Op.RUN)
                                .andTaskId(1);
                        break;
                    }
                    else if (toolContext.isConnectedToWirelessTx()) {
                        // if we're connected directly to a RF TX:
                        newState = new DcTaskCompletion(DcTaskCompletion.Op.RUN, 1);
                        break;
                    }
                }
                // Falls back to the default handling
                newState = super.onTaskCompletion(taskId, task, result);
                break;

            case 1:
                // After a successful refresh, a DeviceChangedEvent lets the device info panel
                // reload. A required clock sync then runs task 2 at once, ahead of the
                // connection-specific endings.
                if (result == DcTaskCompletion.Result.SUCCEEDED) {
                    // POST AN EVENT so that the device info panel is updated!
                    EventBus.getDefault().post(new DeviceChangedEvent());

                    // needs to sync RTC?
                    if (toolContext.getFeatures().requiresSyncTimeCmdAfterUpdate) {
                        newState = new DcTaskCompletion(DcTaskCompletion.Op.RUN, 2);
                        break;
                    }

                    // A dive computer goes straight back, and a wireless transmitter shows a
                    // tx-updated status with an end button that goes back; with neither
                    // connection, control drops to the base handling.
                    if (toolContext.isConnectedToDiveComputer()) {
                        // if we're connected via cradle to a dive computer:
                        newState = new DcTaskCompletion(DcTaskCompletion.ACTION_BACK);
                        break;
                    }
                    else if (toolContext.isConnectedToWirelessTx()) {
                        // if we're connected directly to a RF TX:
                        newState = new DcTaskCompletion(bundle)
                                .withStatus("icon.ok", "task_status_msg_ok_tx_updated")
                                .withEndButton(DcTaskCompletion.Op.BACK);
                        break;
                    }
                }
                else if (result == DcTaskCompletion.Result.CANCELLED) {
                    // Cancelling the refresh offers a retry of task 1 or quitting, rather than
                    // going back.
                    newState = new DcTaskCompletion(bundle)
                            .withStatus("icon.warning", "task_status_msg_op_canceled")
                            .withEndButton(DcTaskCompletion.Op.QUIT)
                            .withNextButton("subpanel_button_retry", DcTaskCompletion.Op.RUN)
                            .andTaskId(1);
                    break;
                }
                else if (toolContext.isConnectedToDiveComputer()) {
                    // if we're connected via cradle to a dive computer:
                    newState = new DcTaskCompletion(bundle)
                            .withStatus("icon.warning", "task_status_msg_warn_set_pc_mode")
                            .withNextButton(DcTaskCompletion.Op.RUN)
                            .andTaskId(1);
                    break;
                }
                // Falls back to the default handling
                newState = super.onTaskCompletion(taskId, task, result);
                break;

            // For the clock sync, success goes back, and cancel offers a retry of task 2 or going
            // back; any other result uses the base handling.
            case 2:
                if (result == DcTaskCompletion.Result.SUCCEEDED) {
                    newState = new DcTaskCompletion(DcTaskCompletion.ACTION_BACK);
                    break;
                }
                else if (result == DcTaskCompletion.Result.CANCELLED) {
                    newState = new DcTaskCompletion(bundle)
                            .withStatus("icon.warning", "task_status_msg_op_canceled")
                            .withEndButton(DcTaskCompletion.Op.BACK)
                            .withNextButton("subpanel_button_retry", DcTaskCompletion.Op.RUN)
                            .andTaskId(2);
                    break;
                }
                // Falls back to the default handling
                newState = super.onTaskCompletion(taskId, task, result);
                break;

            default:
                newState = null;
                break;
        }

        return newState;
    }

    /**
     * Opens a modal chooser owned by the current window, with the selected language preselected
     * among the update's languages. A confirmed choice goes to changeLanguage, while dismissing
     * the dialog or having no update options changes nothing.
     */
    private void askToSelectNewLanguage() {
        DcToolContext toolContext = DcToolContext.getInstance();
        DcUpdateOptions selectedUpdate = toolContext.getUpdateOptions();

        if (selectedUpdate != null) {
            ResourceBundle bundle = toolContext.getLocalisedTextBundle();
            ChoiceDialog<DcLanguage> choiceDialog = new ChoiceDialog<>(
                    selectedUpdate.getSelectedLanguage(),
                    selectedUpdate.getLanguages());

            choiceDialog.setTitle(bundle.getString("language_switcher_dialog_title"));
            choiceDialog.setHeaderText(bundle.getString("language_switcher_dialog_header"));
            choiceDialog.setContentText(bundle.getString("language_switcher_dialog_choice_label"));
            choiceDialog.initOwner(SceneNavigator.getInstance().getCurrentWindow());

            choiceDialog.showAndWait().ifPresent(this::changeLanguage);
        }
    }

    /**
     * Does nothing when the context has no update options; otherwise it stores the choice and
     * rebuilds the begin subpanel so the status and warnings follow it.
     */
    private void changeLanguage(@NotNull DcLanguage newLanguage) {
        DcUpdateOptions selectedUpdate = DcToolContext.getInstance().getUpdateOptions();
        if (selectedUpdate != null) {
            selectedUpdate.selectLanguage(newLanguage);
            Log.debug("Firmware language set to: " + selectedUpdate.getSelectedLanguage());

            updateBeginSubpanel();
        }
    }

    private void updateBeginSubpanel() {
        DcToolContext toolContext = DcToolContext.getInstance();
        DcUpdateOptions selectedUpdate = toolContext.getUpdateOptions();

        if (selectedUpdate != null) {
            ResourceBundle bundle = toolContext.getLocalisedTextBundle();
            MessageFormat mf;
            String text;

            // update current language section
            mf = new MessageFormat(bundle.getString("uploader_msg_lang_chooser_status"));
            // The status pattern receives the selected language's name as argument {0}.
            text = mf.format(new Object[]{
                    selectedUpdate.getSelectedLanguage().languageName});
            builder.build(currentLangMessage, text);
            // The change button is enabled only when the update offers languages.
            changeLangButton.setDisable(!selectedUpdate.hasLanguages());

            // standard notice message follows
            if (selectedUpdate.isOneWaySwitch()) {
                builder.appendLine(bundle.getString("uploader_msg_warn_onewayswitch"));
                Log.warn("Warning: chosen an one-way language switch.");
            }
            else if (selectedUpdate.isNonDefaultSwitch()) {
                builder.appendLine(bundle.getString("uploader_msg_warn_nonstdswitch"));
                Log.debug("Notice: chosen a non-standard language switch.");
            }

            // Whether the options are an update or a first upload selects each notice key and,
            // below, the begin button caption.
            String saturationNotice = bundle.getString(selectedUpdate.isUpdate() ?
                    "uploader_msg_saturation_notice_update" : "uploader_msg_saturation_notice_upload");

            String nonstopStr = bundle.getString(selectedUpdate.isUpdate() ?
                    "uploader_msg_nonstop_notice_update" : "uploader_msg_nonstop_notice_upload");

            builder.appendLine(saturationNotice).appendLine(nonstopStr);

            builder.build(standardNoticeMessage);

            // and finally we set the begin button caption
            beginButton.setText(bundle.getString(selectedUpdate.isUpdate() ?
                    "subpanel_button_update" : "subpanel_button_upload"));
            // The begin button is enabled here, once update options have filled the panel.
            beginButton.setDisable(false);
        }
        else {
            Log.debug("Undefined update options");
        }
    }

    @FXML
    @SuppressWarnings("unused")
    protected void handleChangeLangAction(ActionEvent event) {
        // Called from the FXML layout; it only opens the language chooser.
        askToSelectNewLanguage();
    }
}
