/*
 * Runs one background DcTask at a time from the welcome page, either the online services setup or
 * the dive computer search, and shows its progress and message while it runs. startTask binds the
 * progress widgets and registers a state listener. When the task succeeds, fails or is cancelled,
 * the listener calls clearTask, which unbinds everything and either shows a failure message or,
 * after a successful search, slides to the home page. Abort and quit cancel the task before
 * clearing.
 */
package com.obterel.gui;

import com.obterel.tasks.ConfigureOnlineServicesTask;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.FindDiveComputerTask;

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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

import net.dalvavex.lib.javafx.SceneNavigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class which drives the welcome page.
 */

public class WelcomeController implements Initializable {
    public static final String FXML_LAYOUT = "/gui/welcome.fxml";

    private static final Logger Log = LoggerFactory.getLogger(WelcomeController.class);

    /**
     * Set by startTask and reset to null by clearTask; taskFailed reads it to get the ended task's
     * message.
     */
    private DcTask<Boolean> runningTask = null;
    // One instance, so that clearTask removes the handler that startTask added.
    private final EventHandler<WorkerStateEvent> workerStateHandler = this::handleWorkerStateEvent;

    @FXML private HBox progressSubpanel;
    @FXML private ProgressIndicator progressIndicator;
    @FXML private Label progressLabel;
    @FXML private Button abortButton;
    @FXML private HBox endSubpanel;
    @FXML private Label endLabel;
    @FXML private Button quitButton;
    @FXML private Button connectButton;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both subpanels stay hidden until a task is started.
        progressSubpanel.setVisible(false);
        endSubpanel.setVisible(false);
    }

    /**
     * Alternative entry: configure the online services.
     */
    public void runCheckUpdates() {
        startTask(new ConfigureOnlineServicesTask());
    }

    /**
     * Alternative entry: look for a connected dive computer.
     */
    public void runConnect() {
        startTask(new FindDiveComputerTask());
    }

    /**
     * Binds the abort button's disabled state to the application's disallow-quit flag, and binds
     * the indicator and label to the task, before executing it through the shared context. The
     * connect button stays disabled until clearTask.
     */
    private void startTask(DcTask<Boolean> task) {
        connectButton.setDisable(true);
        abortButton.disableProperty().bind(DcToolApplication.disallowQuitProperty());
        progressIndicator.progressProperty().bind(task.progressProperty());
        progressLabel.textProperty().bind(task.messageProperty());
        task.addEventHandler(WorkerStateEvent.ANY, workerStateHandler);

        progressSubpanel.setVisible(true);
        endSubpanel.setVisible(false);

        runningTask = task;
        DcToolContext.getInstance().execute(task);
        Log.debug("Task started: {}", runningTask.toString());
    }

    private void clearTask() {
        progressSubpanel.setVisible(false);
        progressIndicator.progressProperty().unbind();
        progressLabel.textProperty().unbind();
        abortButton.disableProperty().unbind();
        // Unbinding leaves the last bound value in place, so the abort button is re-enabled
        // explicitly.
        abortButton.setDisable(false);
        connectButton.setDisable(false);

        DcTask<Boolean> task = runningTask;

        // When runningTask is already null, as after an earlier clear, the call only resets the
        // widgets.
        if (task != null) {
            Log.debug("Task terminated: {}", runningTask.toString());
            task.removeEventHandler(WorkerStateEvent.ANY, workerStateHandler);

            switch (task.getState()) {
                case FAILED:
                    // We arrive here only in the case of an exception.
                    taskFailed();
                    break;

                case SUCCEEDED:
                    try {
                        Boolean result = task.get();
                        // A null or false result counts as a failure, the same as an exception.
                        if (result == null || !result) {
                            // Looks like the task signaled error. Better check for
                            // a descriptive message.
                            taskFailed();
                            break;
                        }

                        // Everything went well: once a dive computer has been found,
                        // move on to the home page.
                        if (task instanceof FindDiveComputerTask) {
                            FirmwareUpdateNotifier notifier = DcToolContext.getInstance().getUpdateNotifier();
                            SceneNavigator.getInstance().slideTo(
                                    HomeController.class,
                                    true,
                                    notifier.shouldNotify() ? notifier : null);
                        }
                    }
                    catch (InterruptedException | ExecutionException e) {
                        taskFailed();
                    }
                    break;

                case CANCELLED:
                    // We have nothing to do here...
                    break;
            }

            // Cleared last, because taskFailed reads the task's message through runningTask.
            runningTask = null;
        }
    }

    /**
     * Cancels the running task and waits on get. clearTask is called only when get returns
     * normally; any exception is only logged.
     */
    private void interruptAndClearTask() {
        DcTask<Boolean> task = runningTask;

        if (task != null) {
            Log.debug("Worker task to cancel: {}", task.toString());
            task.cancel();
            try {
                //noinspection unused
                Boolean status = task.get();
                clearTask();
                Log.debug("Worker task successfully canceled");
            }
            catch (Exception e) {
                Log.error("Worker task canceled with an exception: {}", e.getMessage());
            }
        }
        else {
            Log.debug("No worker tasks to cancel");
        }
    }

    /**
     * Only the three terminal states clear the task; other state events are ignored.
     */
    private void handleWorkerStateEvent(WorkerStateEvent workerEvent) {
        EventType<? extends Event> eventType = workerEvent.getEventType();

        if (WorkerStateEvent.WORKER_STATE_SUCCEEDED.equals(eventType)
                || WorkerStateEvent.WORKER_STATE_CANCELLED.equals(eventType)
                || WorkerStateEvent.WORKER_STATE_FAILED.equals(eventType)) {
            // The task has come to an end
            clearTask();
        }
    }

    private void taskFailed() {
        assert runningTask != null;
        ResourceBundle bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        MessageFormat mf = new MessageFormat(bundle.getString("task_status_msg_op_failed"));

        // The failure pattern receives the task's current message as argument {0}.
        endLabel.setText(mf.format(new Object[]{runningTask.getMessage()}));
        endSubpanel.setVisible(true);
    }

    @FXML
    private void handleAbortAction(ActionEvent event) {
        interruptAndClearTask();
    }

    @FXML
    private void handleQuitAction(ActionEvent event) {
        // Quit and connect are disabled first, so neither can be pressed again while the task is
        // cancelled and the application quits.
        quitButton.setDisable(true);
        connectButton.setDisable(true);
        interruptAndClearTask();
        SceneNavigator.getInstance().quit();
    }

    @FXML
    private void handleConnectAction(ActionEvent event) {
        runConnect();
    }
}
