package com.obterel.gui;

import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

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

import net.dalvavex.lib.javafx.SceneNavigator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for controllers that need to perform background operations.
 */
abstract class DcTaskController implements Initializable {
    /**
     * Shared by all task controllers; every message is logged under this class's name.
     */
    private static final Logger Log = LoggerFactory.getLogger(DcTaskController.class);

    /**
     * Mutex object used to synchronize access to runningId and runningTask.
     */
    @NotNull
    private final Object lock = new Object();

    /** Arbitrary ID that prevents undesired cross-triggering of completion action */
    // Access must be synchronized with lock
    private int runningId = 0;

    /** Task being currently run, null if no task was started or task has terminated */
    // Access must be synchronized with lock
    private DcTask<Boolean> runningTask = null;

    /** Current end action of finished task */
    private DcTaskCompletion.Action endAction = null;

    /** Current next action of finished task */
    private DcTaskCompletion.Action nextAction = null;

    /** Terminal event handler, one instance, so that finaliseTask removes the one startTask added */
    private final EventHandler<WorkerStateEvent> workerStateHandler = event -> handleWorkerStateEvent(event);

    //-----------------------------------------------------------
    // Control elements from FXML
    //-----------------------------------------------------------

    @FXML
    protected Parent beginSubpanel;
    @FXML
    protected Button beginButton;

    @FXML
    protected Parent progressSubpanel;
    @FXML
    protected ProgressIndicator progressIndicator;
    @FXML
    protected Label progressLabel;
    @FXML
    protected Button abortButton;

    @FXML
    protected Parent endSubpanel;
    @FXML
    protected Label endLabel;
    @FXML
    protected Button endButton;
    @FXML
    protected Button nextButton;

    //-----------------------------------------------------------
    // Initializable interface implementation
    //-----------------------------------------------------------

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // Initialize subpanels visibility
        showBeginSubpanel();
    }

    /**
     * Gets an {@link IdTask} combining running worker task with its arbitrary ID.
     *
     * @return  Tuple containing worker task and its arbitrary ID
     * @see #runningId
     * @see #runningTask
     */
    @Nullable
    private IdTask getRunningIdTask() {
        // Returns a new snapshot, so the ID and the task always come from the same locked state.
        // Both fields are left set.
        synchronized (lock) {
            return (runningTask != null) ? new IdTask(runningId, runningTask) : null;
        }
    }

    //-----------------------------------------------------------
    // Subclass hooks
    //-----------------------------------------------------------

    /**
     * Creates a new instance of {@link DcTask}, or {@code null} if no task relevant to given action
     * identifier is implemented.
     *
     * @param actionId  Action identifier, or identifier of previous action
     * @return  New task instance, or {@code null} if not supported
     */
    @Nullable
    protected abstract DcTask<Boolean> newTask(int actionId);

    /**
     * Customized (overridable) task completion handler.
     *
     * @param taskId  Identifier passed to overridden {@link #newTask(int)}
     * @param task    Worker task just terminated, as created by overridden {@link #newTask(int)}
     * @param result  {@link DcTask}'s completion result, <i>e.g.</i> succeeded, failed, cancelled
     * @return  Task completion handler for use by this class, or null to
     *          automatically use default worker completion handler
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    protected DcTaskCompletion onTaskCompletion(final int taskId,
                                                @NotNull final DcTask<Boolean> task,
                                                @NotNull final DcTaskCompletion.Result result) {
        // The default keeps a null-free result. A subclass returning null still falls back to the
        // same default in doTaskCompletion.
        return getDefaultTaskCompletion(taskId, task, result);
    }

    /**
     * Gets a default {@link DcTaskCompletion} instance used by this class to describe
     * UI and available actions for the end of a worker task, as a function of completion
     * result and ID specified when worker task was created.
     *
     * @param taskId  Identifier passed to overridden {@link #newTask(int)}
     * @param task    Worker task just terminated, as created by overridden {@link #newTask(int)}
     * @param result  {@link DcTask}'s completion result, <i>e.g.</i> succeeded, failed, cancelled
     * @return  Default instance of {@link DcTaskCompletion}
     */
    @NotNull
    private DcTaskCompletion getDefaultTaskCompletion(final int taskId,
                                                      @NotNull final DcTask<Boolean> task,
                                                      @NotNull final DcTaskCompletion.Result result)
    {
        final DcTaskCompletion taskCompletion;
        final DcToolContext context = DcToolContext.getInstance();
        final ResourceBundle rb = context.getLocalisedTextBundle();

        switch (result) {
            case CANCELLED: {
                // Task was cancelled
                taskCompletion = new DcTaskCompletion(rb)
                        .withStatus("icon.warning", "task_status_msg_op_canceled")
                        .withNextButton(DcTaskCompletion.Op.RETRY);
                // ID 0 shows only RETRY. Any other ID also gets a QUIT end button.
                if (taskId != 0) {
                    // Non-zero task ID: also offer to quit
                    taskCompletion.withEndButton(DcTaskCompletion.Op.QUIT);
                }
                break;
            }
            case SUCCEEDED: {
                // Task succeeded: offer going back to previous screen
                taskCompletion = new DcTaskCompletion(rb)
                        .withStatusIcon("icon.ok")
                        .withStatusString(task.getMessage())
                        .withEndButton(DcTaskCompletion.Op.BACK);
                break;
            }
            // The bundle pattern gets the task message as argument {0}. For example, a pattern
            // "Failed: {0}" with the message "timeout" gives "Failed: timeout".
            case FAILED: {
                // Task failed: offer RETRY
                final MessageFormat mf = new MessageFormat(rb.getString("task_status_msg_op_failed"));
                taskCompletion = new DcTaskCompletion(rb)
                        .withStatusIcon("icon.error")
                        .withStatusString(mf.format(new Object[] {task.getMessage()}))
                        .withNextButton(DcTaskCompletion.Op.RETRY);
                if (taskId != 0) {
                    // Non-zero task ID: also offer to quit
                    taskCompletion.withEndButton(DcTaskCompletion.Op.QUIT);
                }
                break;
            }
            // Only reachable if DcTaskCompletion.Result gains a new constant. A new constant must
            // be handled here, or completion throws.
            default: {
                // Should never happen!
                throw new IllegalArgumentException("Unsupported task result: " + result);
            }
        }
        return taskCompletion;
    }

    /**
     * Runs on the FX thread, from button handlers or from a chained completion. RUN starts a new
     * task, so a chain can run several tasks in a row.
     */
    protected void doAction(@NotNull final DcTaskCompletion.Action action) {
        switch (action.op) {
            case RUN: {
                // Run a new worker task of specified ID
                startTask(action.id, newTask(action.id));
                break;
            }
            case RETRY: {
                showBeginSubpanel();
                break;
            }
            case QUIT: {
                SceneNavigator.getInstance().quit();
                break;
            }
            case BACK: {
                SceneNavigator.getInstance().slideBack();
                break;
            }
            default:
                Log.debug("doAction(): ignored action {}", action);
        }
    }

    //-----------------------------------------------------------
    // Task control
    //-----------------------------------------------------------

    /**
     * Gets and clears the currently running task and its ID.
     *
     * @return  Tuple containing running task and its ID, or {@code null} if no task is running
     * @see #getRunningIdTask()
     */
    @Nullable
    private IdTask getAndClearRunningIdTask() {
        // The try/finally builds the return value before the fields are cleared. So the caller
        // gets the old pair, and a second terminal event finds null.
        synchronized (lock) {
            if (runningTask != null) {
                try {
                    return new IdTask(runningId, runningTask);
                } finally {
                    runningId = 0;
                    runningTask = null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Starts given worker task and fiddle with progress panel as needed.
     *
     * @param actionId  Task arbitrary identifier
     * @param task      Task to be run in the background
     */
    private void startTask(final int actionId, @Nullable final DcTask<Boolean> task) {
        // A null task means newTask() does not support this ID. Failing here stops the UI from
        // switching to a progress panel that nothing would ever update.
        if (task != null) {
            // Connect terminal event handler
            task.addEventHandler(WorkerStateEvent.ANY, workerStateHandler);

            // Bind progress information
            bindProgressSubpanel(task);

            // Show progress overview panel
            showProgressSubpanel();

            // Save task ID and reference
            synchronized (lock) {
                // Both fields are written before execute() and under the same lock. So the
                // terminal event can never see a task that was started but not yet recorded.
                runningId = actionId;
                runningTask = task;

                // NOW we start the worker!
                DcToolContext.getInstance().execute(task);
            }

            Log.debug("Worker task started: {}", task);
        } else {
            throw new IllegalArgumentException("startTask(): invalid worker task ID " + actionId);
        }
    }

    /**
     * Handler for targeted worker events thrown upon task termination.
     *
     * <p>Verifies that worker task is terminated, clear running one, and
     * appropriately fiddle with panels. Subclasses are automatically notified
     * via #onTaskCompletion() method so they may update their classes'
     * fields appropriately.
     *
     * @param event  Event that triggered controller activity
     * @see #finaliseTask(int, DcTask)
     */
    private void handleWorkerStateEvent(final WorkerStateEvent event) {
        final EventType<? extends Event> type = event.getEventType();

        // WorkerStateEvent.ANY also delivers SCHEDULED and RUNNING. Only the three terminal types
        // may clear the running task.
        if (WorkerStateEvent.WORKER_STATE_SUCCEEDED.equals(type) ||
            WorkerStateEvent.WORKER_STATE_CANCELLED.equals(type) ||
            WorkerStateEvent.WORKER_STATE_FAILED.equals(type))
        {
            // A worker task has terminated...
            final IdTask idTask = getAndClearRunningIdTask();
            // Null means the fields were already cleared, for example by a duplicate terminal
            // event. That event is logged and ignored.
            if (idTask != null) {
                finaliseTask(idTask.id, idTask.task);
            } else {
                Log.error("No worker tasks to finalise");
            }
        }
    }

    /**
     * Cancels currently running task, if any.
     */
    private void cancelTask() {
        // Reads without clearing. The running task is cleared later, when its CANCELLED event
        // comes in through handleWorkerStateEvent.
        final IdTask idTask = getRunningIdTask();
        if (idTask != null) {
            Log.debug("Trying cancellation of worker task: {}", idTask.task);
            idTask.task.cancel();
        } else {
            Log.error("No worker tasks to cancel");
        }
    }

    /**
     * Finalises given worker task by fiddling with UI elements based on completion status.
     *
     * @param actionId  Task arbitrary identifier
     * @param task      Task that has terminated
     * @see #handleWorkerStateEvent(WorkerStateEvent)
     */
    private void finaliseTask(final int actionId, @NotNull final DcTask<Boolean> task) {
        Log.debug("Worker task terminated: {}", task);

        // Unbind progress information
        unbindProgressSubpanel();

        // Disconnect event handler (not needed anymore)
        task.removeEventHandler(WorkerStateEvent.ANY, workerStateHandler);

        // Depending on terminal task state...
        switch (task.getState()) {
            // A worker that ends normally but returns false or null is reported as FAILED. Only
            // Boolean.TRUE counts as success.
            case SUCCEEDED: {
                // Operation succeeded; did it also return "success" status?
                boolean success;
                try {
                    success = Boolean.TRUE.equals(task.get());
                } catch (InterruptedException | ExecutionException e) {
                    success = false;
                    Log.error("Exception thrown when getting result of worker task: {}", task);
                }
                if (success) {
                    // Task succeeded
                    doTaskCompletion(actionId, task, DcTaskCompletion.Result.SUCCEEDED);
                } else {
                    // Task failed because it says so
                    doTaskCompletion(actionId, task, DcTaskCompletion.Result.FAILED);
                }
                break;
            }
            case FAILED: {
                // Task failed: offer RETRY
                doTaskCompletion(actionId, task, DcTaskCompletion.Result.FAILED);
                break;
            }
            case CANCELLED: {
                // Task was cancelled
                doTaskCompletion(actionId, task, DcTaskCompletion.Result.CANCELLED);
                break;
            }
            default: {
                // Should never happen!
                Log.error("Unknown (invalid) state {} for terminated worker task: {}", task.getState(), task);
            }
        }
    }

    /**
     * Determines worker task completion handler and processes completion.
     *
     * @param actionId  Task arbitrary identifier
     * @param task      Task that has terminated
     * @param result    Task outcome
     * @see #getAndClearRunningIdTask()
     * @see #onTaskCompletion(int, DcTask, DcTaskCompletion.Result)
     * @see #doAction(DcTaskCompletion.Action)
     */
    private void doTaskCompletion(final int actionId,
                                  @NotNull final DcTask<Boolean> task,
                                  @NotNull final DcTaskCompletion.Result result)
    {
        // Did subclass specify a task completion override?
        DcTaskCompletion taskCompletion = onTaskCompletion(actionId, task, result);

        // Subclass didn't specify an override?
        if (taskCompletion == null) {
            // Create default completion functor for use by this class
            Log.warn("Using default DcTaskCompletion for worker task {}: detected null (invalid) completion", task);
            // Uses the same result, so a null override gets exactly the base-class completion.
            taskCompletion = getDefaultTaskCompletion(actionId, task, result);
        }

        // Is the task completion chained to another action?
        if (taskCompletion.isChained()) {
            final DcTaskCompletion.Action chained = taskCompletion.getChainedAction();
            Log.trace("Running chained action: {}", chained);
            doAction(chained);
        } else {
            // Task completion was NOT chained: show task completion status regardless
            updateEndSubpanel(taskCompletion);
            showEndSubpanel();
        }
    }

    //-----------------------------------------------------------
    // Subpanel control
    //-----------------------------------------------------------

    private void showBeginSubpanel() {
        // Clears stale end/next actions, so a hidden button can't run an old action. This is also
        // called from initialize, before any task runs.
        endAction = null;
        nextAction = null;
        beginSubpanel.setVisible(true);
        progressSubpanel.setVisible(false);
        endSubpanel.setVisible(false);
    }

    private void showProgressSubpanel() {
        endAction = null;
        nextAction = null;
        beginSubpanel.setVisible(false);
        progressSubpanel.setVisible(true);
        endSubpanel.setVisible(false);
    }

    /**
     * The actions are kept here. updateEndSubpanel sets them just before this is called.
     */
    private void showEndSubpanel() {
        beginSubpanel.setVisible(false);
        progressSubpanel.setVisible(false);
        endSubpanel.setVisible(true);
    }

    //-----------------------------------------------------------
    // Subpanel: Progress
    //-----------------------------------------------------------

    private void bindProgressSubpanel(@NotNull final DcTask<Boolean> task) {
        // Abort is disabled while the application forbids quitting. It shares the same global flag
        // as window close.
        abortButton.disableProperty().bind(DcToolApplication.disallowQuitProperty());
        progressIndicator.progressProperty().bind(task.progressProperty());
        progressLabel.textProperty().bind(task.messageProperty());
    }

    private void unbindProgressSubpanel() {
        abortButton.disableProperty().unbind();
        // A bound property can't be set, so the binding is removed first. Without this reset,
        // abort could stay disabled for the next task.
        abortButton.setDisable(false);
        progressIndicator.progressProperty().unbind();
        progressLabel.textProperty().unbind();
    }

    //-----------------------------------------------------------
    // Subpanel: End
    //-----------------------------------------------------------

    private void updateEndSubpanel(@NotNull final DcTaskCompletion taskCompletion) {
        endLabel.setGraphic(DcImageLoader.getImageView(taskCompletion.getStatusIconId()));
        endLabel.setText(taskCompletion.getStatusMessage());

        if (taskCompletion.hasEndButton()) {
            endAction = taskCompletion.getEndAction();
            endButton.setText(taskCompletion.getEndButtonText());
            endButton.setDisable(false);
            endButton.setVisible(true);
            // Managed false also removes the hidden button from the layout, so the other button
            // takes its space.
            endButton.setManaged(true);
        } else {
            endAction = null;
            endButton.setDisable(true);
            endButton.setVisible(false);
            endButton.setManaged(false);
        }

        if (taskCompletion.hasNextButton()) {
            nextAction = taskCompletion.getNextAction();
            nextButton.setText(taskCompletion.getNextButtonText());
            nextButton.setDisable(false);
            nextButton.setVisible(true);
            nextButton.setManaged(true);
        } else {
            nextAction = null;
            nextButton.setDisable(true);
            nextButton.setVisible(false);
            nextButton.setManaged(false);
        }
    }

    //-----------------------------------------------------------
    // UI events
    //-----------------------------------------------------------

    @FXML
    protected void handleBackAction(final ActionEvent event) {
        Log.trace("Running UI back action: {}", DcTaskCompletion.ACTION_BACK);
        doAction(DcTaskCompletion.ACTION_BACK);
    }

    @FXML
    protected void handleStartAction(final ActionEvent event) {
        Log.trace("Running UI start action: {}", DcTaskCompletion.ACTION_START);
        doAction(DcTaskCompletion.ACTION_START);
    }

    @FXML
    protected void handleAbortAction(final ActionEvent event) {
        Log.trace("Running UI abort action");
        cancelTask();
    }

    @FXML
    protected void handleEndAction(final ActionEvent event) {
        // The action is null when the last completion offered no end button.
        if (endAction != null) {
            Log.trace("Running UI end action: {}", endAction);
            doAction(endAction);
        }
    }

    @FXML
    protected void handleNextAction(final ActionEvent event) {
        if (nextAction != null) {
            Log.trace("Running UI next action: {}", nextAction);
            doAction(nextAction);
        }
    }

    /** Convenience tuple for task and its ID */
    private static final class IdTask {
        /**
         * A copy of runningId taken under the lock.
         */
        public final int id;
        @NotNull
        public final DcTask<Boolean> task;

        private IdTask(final int id, @NotNull final DcTask<Boolean> task) {
            this.id = id;
            this.task = task;
        }
    }
}
