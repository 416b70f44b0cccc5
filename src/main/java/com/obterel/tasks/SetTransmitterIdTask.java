/*
 * Sends a new transmitter ID to the device and returns the same TxChannel once the device answers
 * ACK. It returns null on a stop request, when no result comes back, when the answer isn't ACK, or
 * when the connection won't open. The steps run in a fixed order (status message, open, send,
 * wait, check code), with a stop check between each.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.dc.TxChannel;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTransmitterIdTask extends DcTask<TxChannel>
{
    private static final Logger Log = LoggerFactory.getLogger(SetTransmitterIdTask.class);

    @NotNull
    private final TxChannel data;

    public SetTransmitterIdTask(@NotNull final TxChannel data)
    {
        super(DcTask.Kind.ALTER);

        this.data = data;
    }

    @Override
    protected TxChannel call()
    {
        final DcToolContext          context  = DcToolContext.getInstance();
        final ResourceBundle         bundle   = context.getLocalisedTextBundle();

        updateMessage(bundle.getString("task_status_msg_connect_to_tx"));
        // Both work values are -1 because a single command has no step count to report.
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            // The connection is closed on leaving this block, including every early return, so the
            // success log and message below run after it is closed.
            try (connection)
            {
                if ( shouldStop() ) return null;

                final DcResult        result   = connection.commands.setTransmitterId(data);

                if ( result == null )
                {
                    updateMessageForError(null);
                    return null;
                }

                if (shouldStop()) return null;

                // Waits for the command to complete before its code is checked.
                result.waitForCompletion();

                if ( shouldStop() ) return null;

                if ( result.getCode() != DcResultCode.ACK )
                {
                    updateMessageForError(result);
                    return null;
                }
            }

            Log.trace("TX_ID configured: {}", data);

            updateMessage(bundle.getString("task_status_msg_ok_tx_configured"));

            return data;
        }

        updateMessage(bundle.getString("task_status_msg_err_tx_not_connected"));

        return null;
    }
}
