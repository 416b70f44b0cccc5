/*
 * Base controller for a settings tab. It loads settings with a background task, lets the user edit
 * them, and writes them back with a second task. startTask disables the other tabs, swaps the
 * settings panel for a progress panel and runs the task. A worker-state handler calls clearTask on
 * any terminal state; clearTask loads the result into settings, refreshes the controls and shows a
 * status line. showTaskStatus sets up the single save button, whose text and enable rule depend on
 * whether settings are loaded and on the mode, while subclasses supply the tasks, the reset logic
 * and the control refresh.
 */
package com.obterel.gui;

import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.eventbus.ResetSettingsEvent;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import net.dalvavex.lib.javafx.EventBus;
import net.dalvavex.lib.javafx.ParentTab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class DcTabController<T> implements Initializable {
    private static final Logger Log = LoggerFactory.getLogger(DcTabController.class);

    /**
     * Picks the save button's behaviour in showTaskStatus: SAVE enables it only for changed
     * settings, UPDATE and RUN whenever settings validate, and RUN labels it with runLabel. It
     * also picks the default success text for ALTER tasks.
     */
    protected enum Mode {
        SAVE, UPDATE, RUN
    }

    private final @NotNull Mode mode;
    /**
     * Read only in RUN mode, where it becomes the save button's text.
     */
    private final @Nullable String runLabel;
    protected final @NotNull DcSettings<T> settings;
    /**
     * Starts true; while it is false the save button is disabled in every loaded mode.
     */
    protected final @NotNull BooleanProperty settingsValidated;

    /**
     * The task in flight, or null; startTask sets it and clearTask clears it at its very end.
     * taskFailed and taskSucceeded read its message and kind, so they must run while it is still
     * set.
     */
    private DcTask<T> runningTask;
    // One instance, so that clearTask removes the handler that startTask added.
    private final EventHandler<WorkerStateEvent> workerStateHandler = this::handleWorkerStateEvent;

    /**
     * initialize wires nothing when this is null, while startTask and clearTask use it without a
     * check.
     */
    @ParentTab protected DcSmartTab parentTab;

    /**
     * taskSettings holds the editable controls, taskStatus the status line with cancel and save,
     * taskProgress the progress view; showTaskStatus and showTaskProgress switch which of
     * taskStatus and taskProgress is visible.
     */
    @FXML protected Parent taskSettings;
    @FXML protected Parent taskStatus;
    @FXML protected Label statusLabel;
    @FXML protected Button cancelButton;
    @FXML protected Button saveButton;

    @FXML protected Parent taskProgress;
    @FXML protected ProgressIndicator progressIndicator;
    @FXML protected Label progressLabel;
    @FXML protected Button abortButton;

    DcTabController(@NotNull Class<T> settingsClass, @Nullable T initialSettings, @NotNull Mode mode, @Nullable String runLabel) {
        this.mode = mode;
        this.runLabel = runLabel;

        settings = new DcSettings<>(settingsClass, initialSettings);
        settingsValidated = new SimpleBooleanProperty(this, "settingsValid", true);

        runningTask = null;

        // Both bus events go to the subclass's resetSettings with their event class, so one
        // override can tell a device change from an explicit reset.
        EventBus.getDefault().register(event -> resetSettings(DeviceChangedEvent.class), DeviceChangedEvent.class);
        EventBus.getDefault().register(event -> resetSettings(ResetSettingsEvent.class), ResetSettingsEvent.class);
    }

    DcTabController(@NotNull Class<T> settingsClass, @NotNull Mode mode, @Nullable String runLabel) {
        this(settingsClass, null, mode, runLabel);
    }

    DcTabController(@NotNull Class<T> settingsClass) {
        this(settingsClass, null, Mode.SAVE, null);
    }

    protected abstract DcTask<T> newLoadTask();

    protected abstract DcTask<T> newSaveTask();

    protected abstract void resetSettings(Class<?> eventClass);

    protected abstract void updateControls(@Nullable T settings);

    /**
     * A null message hides the label but leaves its old text and graphic in place; the icon id is
     * used only together with a message.
     */
    protected void updateStatus(@Nullable String statusIconId, @Nullable String statusMessage) {
        if (statusMessage != null) {
            statusLabel.setText(statusMessage);
            statusLabel.setGraphic(DcImageLoader.getImageView(statusIconId));
            statusLabel.setVisible(true);
        } else {
            statusLabel.setVisible(false);
        }
    }

    /**
     * Called when newLoadTask returns null. The disable must come after showTaskStatus, because
     * that method re-enables the settings panel.
     */
    protected void loadTaskNotSupported() {
        final ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        showTaskStatus("icon.warning", bundle.getString("task_status_msg_settings_not_loaded"));
        taskSettings.setDisable(true);
    }

    protected void taskCanceled() {
        final ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        showTaskStatus("icon.warning", bundle.getString("task_status_msg_op_canceled"));
    }

    protected void taskFailed() {
        final ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        // The bundle text is a MessageFormat pattern whose {0} receives the task's message, e.g. a
        // pattern 'Failed: {0}' with message 'timeout' gives 'Failed: timeout'.
        showTaskStatus("icon.error", new MessageFormat(bundle.getString("task_status_msg_op_failed")).format(new Object[]{runningTask.getMessage()}));
    }

    protected void taskSucceeded() {
        final ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        @Nullable String message = runningTask.getMessage();

        // A Java switch matches by label, not position, so the leading default covers every kind
        // other than ALTER and UNKNOWN, such as READ, and clears the status line.
        switch (runningTask.getKind()) {
            default:
                showTaskStatus(null, null);
                break;
            case ALTER:
                // A null or empty task message falls back to a mode text: the saved text for SAVE,
                // the updated text for both UPDATE and RUN.
                if (message == null || message.isEmpty()) {
                    message = bundle.getString((mode == Mode.SAVE ? "task_status_msg_settings_saved" : "task_status_msg_settings_updated"));
                }
                showTaskStatus("icon.ok", message);
                break;
            case UNKNOWN:
                // The ok icon appears only with a non-empty message; a null message hides the
                // status line, while an empty one shows an empty label without an icon.
                showTaskStatus((message == null || message.isEmpty() ? null : "icon.ok"), message);
                break;

        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Without a parent tab there is no load on selection, no cancel-button binding and no
        // initial status.
        if (parentTab != null) {
            parentTab.setOnSelectionChanged(this::handleSelectionChangedAction);

            // Cancel is enabled only while the settings report changes.
            cancelButton.disableProperty().bind(settings.changedProperty().not());

            showTaskStatus(null, null);
        }
    }

    /**
     * Loads lazily: a READ task starts only when the tab is selected and settings are not yet
     * loaded. The handler also runs on deselection, which isSelected filters out.
     */
    private void handleSelectionChangedAction(Event actionEvent) {
        if (parentTab.isSelected() && !settings.isLoaded()) {
            startTask(DcTask.Kind.READ);
        }
    }

    /**
     * Other tabs are disabled before the task is created. The unsupported-load path enables them
     * again before it returns.
     */
    protected void startTask(@NotNull DcTask.Kind kind) {
        final DcTask<T> task;
        parentTab.disableOthers();
        // Only READ and ALTER are accepted; a null load task means the tab cannot load, while the
        // save task is used as returned.
        switch (kind) {
            case READ:
                task = newLoadTask();
                if (task == null) {
                    Log.debug("Load task not supported");
                    parentTab.enableOthers();
                    loadTaskNotSupported();
                    return;
                }
                break;
            case ALTER:
                task = newSaveTask();
                break;
            default:
                throw new IllegalArgumentException("Unsupported task kind: " + kind);
        }

        // Abort stays disabled while the application disallows quitting
        abortButton.disableProperty().bind(DcToolApplication.disallowQuitProperty());

        progressIndicator.progressProperty().bind(task.progressProperty());
        progressLabel.textProperty().bind(task.messageProperty());

        task.addEventHandler(WorkerStateEvent.ANY, workerStateHandler);

        showTaskProgress();

        // Stored before execute, so that clearTask, run later from the state handler, finds this
        // task.
        runningTask = task;

        DcToolContext.getInstance().execute(task);
        Log.debug("Task started: {}", task.toString());
    }

    /**
     * Runs on any terminal worker state, and from interruptAndClearTask when get returns. The UI
     * is unbound and the other tabs re-enabled even when no task is held.
     */
    protected void clearTask() {
        parentTab.enableOthers();

        // Reset abort button and unbind from DcToolApplication
        abortButton.disableProperty().unbind();
        abortButton.setDisable(false);

        progressIndicator.progressProperty().unbind();
        progressLabel.textProperty().unbind();

        final Task<T> task = runningTask;
        if (task != null) {
            Log.debug("Task terminated: {}", task.toString());
            task.removeEventHandler(WorkerStateEvent.ANY, workerStateHandler);

            // Outcomes other than these three leave the status untouched; runningTask is still set
            // here, as the status methods need it.
            switch (task.getState()) {
                case SUCCEEDED:
                    final T dcSettings;
                    try {
                        // The task has already succeeded, so get returns its value without
                        // waiting; a null value counts as a failure.
                        dcSettings = task.get();
                        if (dcSettings != null) {
                            // Loading before taskSucceeded makes showTaskStatus see loaded
                            // settings and offer save instead of load.
                            settings.load(dcSettings);
                            updateControls(dcSettings);
                            taskSucceeded();
                        } else {
                            taskFailed();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        taskFailed();
                    }
                    break;
                case CANCELLED:
                    taskCanceled();
                    break;
                case FAILED:
                    taskFailed();
                    break;
            }

            runningTask = null;
        }
    }

    /**
     * task.get() on a cancelled task throws CancellationException; clearTask then comes from the
     * CANCELLED state event that the cancel fires. clearTask on this path runs only if the task
     * finished before the cancel.
     */
    protected void interruptAndClearTask() {
        final Task<T> task = runningTask;
        if (task != null) {
            Log.debug("Worker task to cancel: {}", task.toString());
            task.cancel();
            try {
                task.get();
                Log.debug("Worker task successfully canceled");
                clearTask();
            } catch (CancellationException e) {
                Log.debug("Worker task successfully canceled");
            } catch (InterruptedException | ExecutionException e) {
                Log.error("Worker task canceled with an exception: {}", e.getMessage());
            }
        } else {
            Log.debug("No worker tasks to cancel");
        }
    }

    /**
     * Only the three terminal states end the task; other state events pass through.
     */
    private void handleWorkerStateEvent(WorkerStateEvent event) {
        final EventType<?> eventType = event.getEventType();
        if (WorkerStateEvent.WORKER_STATE_SUCCEEDED.equals(eventType) ||
                WorkerStateEvent.WORKER_STATE_CANCELLED.equals(eventType) ||
                WorkerStateEvent.WORKER_STATE_FAILED.equals(eventType)) {
            clearTask();
        }
    }

    /**
     * Shared by every task outcome and by initialize: status line first, then the save button,
     * then the panels, ending with the settings panel enabled.
     */
    private void showTaskStatus(@Nullable String statusIconId, @Nullable String statusMessage) {
        updateStatus(statusIconId, statusMessage);

        final ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();

        if (settings.isLoaded()) {
            switch (mode) {
                case SAVE:
                    // SAVE needs settings that are both valid and changed; this binding replaces
                    // any binding from an earlier call.
                    saveButton.disableProperty().bind(settingsValidated.not().or(settings.changedProperty().not()));
                    saveButton.setText(bundle.getString("subpanel_button_save"));
                    break;
                case UPDATE:
                case RUN:
                    // UPDATE and RUN keep the button enabled for unchanged settings, so it works
                    // even with no edits; in RUN the text is runLabel, which may be null.
                    saveButton.disableProperty().bind(settingsValidated.not());
                    saveButton.setText(mode == Mode.UPDATE ? bundle.getString("subpanel_button_update") : runLabel);
                    break;
                default:
                    throw new IllegalStateException("Invalid tab controller mode: " + mode);
            }
        } else {
            // Unloaded settings turn the save button into a load button, and handleSaveAction then
            // starts READ.
            saveButton.setDisable(false);
            saveButton.setText(bundle.getString("subpanel_button_load"));
        }

        taskStatus.setVisible(true);
        taskProgress.setVisible(false);
        taskSettings.setDisable(false);
    }

    private void showTaskProgress() {
        taskSettings.setDisable(true);
        taskProgress.setVisible(true);
        taskStatus.setVisible(false);
    }

    /**
     * Reverts only when there is something to revert: rollback restores the loaded values, the
     * status line is cleared and the controls are refreshed from the restored settings.
     */
    @FXML private void handleCancelAction(ActionEvent actionEvent) {
        if (settings.isLoaded() && settings.isChanged()) {
            settings.rollback();
            updateStatus(null, null);
            updateControls(settings.get());
        }
    }

    /**
     * The same button loads when settings are unloaded and saves, updates or runs once they are
     * loaded.
     */
    @FXML private void handleSaveAction(ActionEvent actionEvent) {
        if (settings.isLoaded()) {
            startTask(DcTask.Kind.ALTER);
        } else {
            startTask(DcTask.Kind.READ);
        }
    }

    @FXML private void handleAbortAction(ActionEvent actionEvent) {
        interruptAndClearTask();
    }
}
