/*
 * Reads the hardware data block from the dive computer in the shared tool context and returns only
 * its transmitter calibration value. The request follows the same open, send, wait and acknowledge
 * sequence as the other read tasks, and try-with-resources closes the connection on every exit. A
 * missing result, a non-acknowledged reply or a stop request returns null.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcHardwareData;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the DC's TX calibration value
 */
public class GetTxCalibrationTask extends DcTask<Integer> {

    private static final Logger Log = LoggerFactory.getLogger(GetTxCalibrationTask.class);

    public GetTxCalibrationTask() {
        super(Kind.READ);
    }

    @Override
    protected Integer call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        // The connection is the one stored in the context and must open here, otherwise the
        // not-connected message is shown.
        DcConnection conn = context.getDcConnection();
        if (!conn.open()) {
            updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));
            return null;
        }

        try (conn) {

            if (shouldStop()) {
                return null;
            }

            DcResult<DcHardwareData> result = conn.commands.getDcHardwareData();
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

            // The pincode retry count arrives in the same payload but is only logged, not
            // returned.
            DcHardwareData data = result.getPayload();
            Log.trace("Loaded TX calibration settings: {}", data.txCalibration);
            Log.trace("Loaded pincode retry count: {}", data.pincodeRetry);
            updateMessage(null);
            return data.txCalibration;
        }
    }
}
