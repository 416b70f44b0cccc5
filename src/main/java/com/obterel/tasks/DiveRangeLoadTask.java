/*
 * Reads the range of dives stored on the dive computer held in the shared tool context, and
 * reports progress through localised status messages. The connection is opened, the range command
 * is sent and awaited, and the try-with-resources block closes the connection on every exit,
 * including the early returns. An acknowledged reply yields the device's range, a reply with error
 * code 88 yields an empty range, and any other outcome or a stop request yields null.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcDiveRange;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Find dive range.
 */
public class DiveRangeLoadTask extends DcTask<DcDiveRange> {

    private static final Logger Log = LoggerFactory.getLogger(DiveRangeLoadTask.class);

    public DiveRangeLoadTask() {
        super(Kind.READ);
    }

    @Override
    protected DcDiveRange call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        // The connection comes from the context, where the device search stores it, and it is
        // reopened for this task alone.
        DcConnection conn = context.getDcConnection();
        if (!conn.open()) {
            updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));
            return null;
        }

        try (conn) {

            if (shouldStop()) {
                return null;
            }

            DcResult<DcDiveRange> result = conn.commands.getDcDiveRange();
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
            if (result.getCode() == DcResultCode.ACK) {
                DcDiveRange range = result.getPayload();
                Log.trace("Loaded DC dive range: {}", range);
                updateMessage(null);
                return range;

            } else if (result.getErrorCode() == 88) {
                // no dives recorded: an empty range
                Log.debug("No dive recorded by this DC");
                updateMessage(null);
                return new DcDiveRange();
            }

            updateMessageForError(result);
            return null;
        }
    }
}
