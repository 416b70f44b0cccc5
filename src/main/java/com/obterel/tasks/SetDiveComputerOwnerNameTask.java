/*
 * Writes a new owner name to the dive computer held in the shared tool context and, on success,
 * returns that same name to the caller. The name is sent unchanged in a single command on a
 * freshly opened connection, which the try-with-resources block closes on every exit. A failed
 * open, a missing or non-acknowledged result, or a stop request returns null.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure a new name for the dive computer.
 */
public class SetDiveComputerOwnerNameTask extends DcTask<String> {

    private static final Logger Log = LoggerFactory.getLogger(SetDiveComputerOwnerNameTask.class);

    /**
     * Fixed at construction, sent as-is and returned on success, so the caller gets back exactly
     * what it passed in.
     */
    @NotNull
    private final String data;

    /**
     * Class constructor.
     * @param data The new Owner Name.
     */
    public SetDiveComputerOwnerNameTask(@NotNull String data) {
        super(Kind.ALTER);
        this.data = data;
    }

    @Override
    protected String call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        DcConnection conn = context.getDcConnection();
        if (!conn.open()) {
            updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));
            return null;
        }

        try (conn) {

            if (shouldStop()) {
                return null;
            }

            DcResult<Void> result = conn.commands.setOwnerName(data);
            if (result == null) {
                updateMessageForError(null);
                return null;
            }
            if (shouldStop()) {
                return null;
            }

            result.waitForCompletion();
            if (shouldStop()) {
                return null;
            }
            if (result.getCode() != DcResultCode.ACK) {
                updateMessageForError(result);
                return null;
            }
        }
        // Logging and the confirmation message come after the connection has been closed.
        Log.trace("DC owner name configured: {}", data);
        updateMessage(bundle.getString("task_status_msg_ok_dc_configured"));
        return data;
    }
}
