/*
 * Resets the connected dive computer or transmitter to its default user settings, then sends one
 * follow-up command that depends on the kind of device in the shared tool context. The reset must
 * be acknowledged before anything else is sent. A dive computer then receives an owner name
 * command and a wireless transmitter a default channel command, while a device that is neither
 * gets no second command. For the follow-up, an acknowledgement or an unknown-command reply both
 * count as success, and any other code aborts with an error message. Success is reported only
 * after the try-with-resources block has closed the connection.
 */
package com.obterel.tasks;

import com.obterel.dc.DcCommand;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.dc.TxChannel;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task for resetting user settings to defaults.
 */
public class ResetUserSettingsTask extends DcTask<Boolean> {

    private static final Logger Log = LoggerFactory.getLogger(ResetUserSettingsTask.class);

    public ResetUserSettingsTask() {
        super(Kind.ALTER);
    }

    @Override
    protected Boolean call() {

        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle bundle = context.getLocalisedTextBundle();
        // The device kind read from the context selects between the dive computer and transmitter
        // wording, here and in the not-connected message.
        updateMessage(context.isConnectedToDiveComputer() ?
                bundle.getString("task_status_msg_connect_to_dc") :
                bundle.getString("task_status_msg_connect_to_tx"));
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        DcConnection conn = context.getDcConnection();
        if (!conn.open()) {
            updateMessage(context.isConnectedToDiveComputer() ?
                    bundle.getString("task_status_msg_err_dc_not_connected") :
                    bundle.getString("task_status_msg_err_tx_not_connected"));
            return null;
        }

        try (conn) {

            if (shouldStop()) {
                return null;
            }

            // If the reset is not acknowledged, the follow-up commands are never sent.
            DcResult<Void> result = conn.commands.resetToDefaults();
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

            if (context.isConnectedToDiveComputer()) {
                // clear the owner name too; equipment that doesn't know the command is tolerated
                result = conn.commands.setOwnerName("");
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

                // Only the unknown-command reply is forgiven; every code other than an
                // acknowledgement fails the task.
                switch (result.getCode()) {
                    case ACK:
                        break;
                    case NACK_UNKNOWN_COMMAND:
                        Log.trace("Unsupported command {}: result ignored", DcCommand.DC_SET_OWNER_NAME);
                        break;
                    default:
                        updateMessageForError(result);
                        return null;
                }

            } else if (context.isConnectedToWirelessTx()) {
                // restore the default transmitter channel; equipment that doesn't know the command is tolerated
                result = conn.commands.setTransmitterId(TxChannel.DEFAULT);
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

                switch (result.getCode()) {
                    case ACK:
                        break;
                    case NACK_UNKNOWN_COMMAND:
                        Log.trace("Unsupported command {}: result ignored", DcCommand.TX_SET_TX_ID);
                        break;
                    default:
                        updateMessageForError(result);
                        return null;
                }
            }
        }

        // Both tolerated follow-up outcomes, and the case with no follow-up at all, end here with
        // the same reset message and true.
        updateMessage(bundle.getString("task_status_msg_ok_dc_reset"));
        return true;
    }
}
