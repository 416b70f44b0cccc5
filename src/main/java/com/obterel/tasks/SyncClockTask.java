/*
 * Synchronises date, time and zone on whichever device kind the context reports as connected,
 * picking the dive computer or transmitter command, and returns true on ACK. Failures return null
 * after a status message. The exception is when neither device kind is reported: then an
 * IllegalStateException is thrown once the connection is open. successMessage goes straight to
 * updateMessage with no bundle lookup.
 */
package com.obterel.tasks;

import com.obterel.dc.DcCommand;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncClockTask extends DcTask<Boolean>
{
    private static final Logger               Log = LoggerFactory.getLogger(SyncClockTask.class);

    @Nullable
    private final String successMessage;

    public SyncClockTask(@Nullable final String successMessage)
    {
        super(DcTask.Kind.ALTER);

        this.successMessage = successMessage;
    }

    @Override
    protected Boolean call()
    {
        final DcToolContext          context   = DcToolContext.getInstance();
        final ResourceBundle         bundle    = context.getLocalisedTextBundle();
        // A dive computer gets the DC key; every other case, including no known device, gets the
        // TX key.
        final String                 connectMessage = context.isConnectedToDiveComputer()
            ? "task_status_msg_connect_to_dc"
            : "task_status_msg_connect_to_tx";

        updateMessage(bundle.getString(connectMessage));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            try (connection)
            {
                if ( shouldStop() ) return null;

                @NotNull
                final DcCommand command;

                // The dive computer check comes first, so if both kinds were reported the DC
                // command would be used.
                if (context.isConnectedToDiveComputer())
                {
                    command = DcCommand.DC_TIME_SYNCHRONIZATION;
                }
                else if (context.isConnectedToWirelessTx())
                {
                    command = DcCommand.TX_TIME_SYNCHRONIZATION;
                }
                else
                {
                    // Thrown inside the try-with-resources, so the connection is closed before the
                    // exception leaves call().
                    throw new IllegalStateException("Time sinchronisation not allowed on this device");
                }

                final DcResult result = connection.commands.syncDateTimeZone(command);

                if ( result == null )
                {
                    updateMessageForError(null);
                    return null;
                }

                if (shouldStop()) return null;

                result.waitForCompletion();

                if ( shouldStop() ) return null;

                if ( result.getCode() != DcResultCode.ACK )
                {
                    updateMessageForError(result);
                    return null;
                }
            }

            Log.trace("TX/DC date and time synced");

            // successMessage may be null and is passed on unchecked.
            updateMessage(successMessage);

            return true;
        }

        // Same DC-or-TX key choice as the connect message above.
        final String errorMessage = context.isConnectedToDiveComputer()
            ? "task_status_msg_err_dc_not_connected"
            : "task_status_msg_err_tx_not_connected";

        updateMessage(bundle.getString(errorMessage));

        return null;
    }
}
