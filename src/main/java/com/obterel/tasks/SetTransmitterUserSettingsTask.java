/*
 * Writes a TxUserSettings object to the transmitter and returns that same object once the device
 * acknowledges it. Null means one of four things: the task was stopped, the send gave no result,
 * the answer was not ACK, or the connection did not open. It follows the same open, send, wait,
 * check sequence as the transmitter ID task, with a shouldStop check between each step.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.dc.TxUserSettings;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTransmitterUserSettingsTask extends DcTask<TxUserSettings>
{
    private static final Logger Log = LoggerFactory.getLogger(SetTransmitterUserSettingsTask.class);

    @NotNull
    private final TxUserSettings data;

    public SetTransmitterUserSettingsTask(@NotNull final TxUserSettings data)
    {
        super(DcTask.Kind.ALTER);

        this.data = data;
    }

    @Override
    protected TxUserSettings call()
    {
        final DcToolContext          context  = DcToolContext.getInstance();
        final ResourceBundle         bundle   = context.getLocalisedTextBundle();

        updateMessage(bundle.getString("task_status_msg_connect_to_tx"));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            try (connection)
            {
                if ( shouldStop() ) return null;

                final DcResult result = connection.commands.setTransmitterUserSettings(data);

                // A null result leaves nothing to wait on, so the error is reported with no result
                // object.
                if ( result == null )
                {
                    updateMessageForError(null);
                    return null;
                }

                if (shouldStop()) return null;

                result.waitForCompletion();

                if ( shouldStop() ) return null;

                // After completion, any code other than ACK fails the task, and the result is
                // passed to updateMessageForError.
                if ( result.getCode() != DcResultCode.ACK )
                {
                    updateMessageForError(result);
                    return null;
                }
            }

            Log.trace("TX user settings configured: {}", data);

            // This success key is shared with the transmitter ID task.
            updateMessage(bundle.getString("task_status_msg_ok_tx_configured"));

            return data;
        }

        updateMessage(bundle.getString("task_status_msg_err_tx_not_connected"));

        return null;
    }
}
