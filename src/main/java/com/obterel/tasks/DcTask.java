package com.obterel.tasks;

import com.obterel.dc.DcResult;

import java.util.ResourceBundle;

import javafx.concurrent.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base task carrying a Kind; the no-argument constructor leaves it UNKNOWN.
 */
public abstract class DcTask<T> extends Task<T> {

    public enum Kind {
        UNKNOWN,
        READ,
        ALTER,
    }

    private final static Logger Log = LoggerFactory.getLogger(DcTask.class);

    @NotNull
    private final Kind kind;

    protected DcTask(@NotNull Kind kind) {
        this.kind = kind;
    }

    protected DcTask() {
        kind = Kind.UNKNOWN;
    }

    @NotNull
    public Kind getKind() {
        return kind;
    }

    /**
     * Checks if this task was cancelled. If it was, updates the status message and returns {@code true}; otherwise,
     * returns {@code false}. A subclass implementation may call this method at regular intervals to determine if the
     * task can be allowed to end naturally or not.
     *
     * @return {@code true} if this task was {@link #cancel() cancelled}, {@code false} otherwise
     */
    protected boolean shouldStop() {
        // Also replaces the status message, so callers should return right away without writing
        // another message.
        if (isCancelled()) {
            final ResourceBundle text = DcToolContext.getInstance().getLocalisedTextBundle();
            updateMessage(text.getString("task_status_msg_op_canceled"));
            Log.debug("Operation canceled");
            return true;
        }
        return false;
    }

    /**
     * Given the specified result, updates the current error message to a localised error message corresponding
     * to that result.
     *
     * @param result the command result, or {@code null} if the command could not be sent
     */
    protected void updateMessageForError(@Nullable DcResult result) {

        // Stays null for result codes not listed below, in which case the current message is left
        // unchanged and only a debug line is logged.
        String errorText = null;
        final ResourceBundle text = DcToolContext.getInstance().getLocalisedTextBundle();

        if (result != null) {
            switch (result.getCode()) {
                case NACK_COMMAND_NOT_EXECUTED:
                    errorText = text.getString("task_status_msg_nak_cmd_not_executed");
                    break;
                case NACK_DATA_LENGTH:
                    errorText = text.getString("task_status_msg_nak_data_len");
                    break;
                case NACK_UNKNOWN_COMMAND:
                    errorText = text.getString("task_status_msg_nak_cmd_unknown");
                    break;
                case NACK_COMMAND_NOT_IMPLEMENTED:
                    errorText = text.getString("task_status_msg_nak_cmd_unimplemented");
                    break;
                case NACK_DATA_OUT_OF_RANGE:
                    errorText = text.getString("task_status_msg_nak_data_range");
                    break;
                case TIMED_OUT:
                    errorText = text.getString("task_status_msg_nak_timeout");
                    break;
                case INTERRUPTED:
                    errorText = text.getString("task_status_msg_nak_interrupted");
                    break;
                case FAILED:
                    errorText = text.getString("task_status_msg_nak_failure");
                    break;
                default:
                    break;
            }
        } else {
            // A null result means the command never reached the device, which gets its own message
            // distinct from the NACK codes.
            errorText = text.getString("task_status_msg_err_send_command_failed");
        }

        if (errorText != null) {
            // reporting a localized error message
            updateMessage(errorText);
        } else {
            Log.debug("Undefined error message");
        }
    }

}
