/*
 * Reads the current user settings from the transmitter whose connection is held in the shared tool
 * context. The command is sent on a freshly opened connection, awaited, and checked for an
 * acknowledgement, and the try-with-resources block closes the connection on every exit. A failure
 * or a stop request returns null, setting a status message where one applies, while success
 * returns the validated settings with a null message.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.dc.TxUserSettings;
import com.obterel.dc.TxUserSettingsBuilder;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the transmitter's current user settings.
 */
public class GetTransmitterUserSettingsTask extends DcTask<TxUserSettings> {

    private static final Logger Log = LoggerFactory.getLogger(GetTransmitterUserSettingsTask.class);

    public GetTransmitterUserSettingsTask() {
        super(Kind.READ);
    }

    @Override
    protected TxUserSettings call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_connect_to_tx"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        DcConnection conn = context.getDcConnection();
        if (!conn.open()) {
            updateMessage(bundle.getString("task_status_msg_err_tx_not_connected"));
            return null;
        }

        try (conn) {

            if (shouldStop()) {
                return null;
            }

            DcResult<TxUserSettings> result = conn.commands.getTransmitterUserSettings();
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

            // The raw payload is not returned directly; it goes through the builder with
            // forceValidate before build, and the built object is what is logged and handed back.
            TxUserSettings settings = new TxUserSettingsBuilder(result.getPayload())
                    .forceValidate()
                    .build();
            Log.trace("Loaded TX settings: {}", settings);
            updateMessage(null);
            return settings;
        }
    }
}
