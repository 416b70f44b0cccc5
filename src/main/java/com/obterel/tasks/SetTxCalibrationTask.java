/*
 * Sends an integer calibration value through setTxCalibration and returns that value when the
 * device acknowledges it, or null otherwise. Unlike the transmitter ID and settings tasks, its
 * connecting, success and not-connected texts use the dive computer keys.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTxCalibrationTask extends DcTask<Integer>
{
    private static final Logger Log = LoggerFactory.getLogger(SetTxCalibrationTask.class);

    @NotNull
    private final Integer data;

    public SetTxCalibrationTask(@NotNull final Integer data)
    {
        super(DcTask.Kind.ALTER);

        this.data = data;
    }

    @Override
    protected Integer call()
    {
        final DcToolContext          context = DcToolContext.getInstance();
        final ResourceBundle         bundle  = context.getLocalisedTextBundle();

        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            try (connection)
            {
                if ( shouldStop() ) return null;

                final DcResult result = connection.commands.setTxCalibration(data);

                if (result == null)
                {
                    updateMessageForError(null);
                    return null;
                }

                // This check sits before the blocking wait, so a stop request skips the wait, but
                // the command has already been sent.
                if (shouldStop()) return null;

                result.waitForCompletion();

                if ( shouldStop() ) return null;

                // A completed command that isn't ACK returns null, and the connection is still
                // closed by the try block.
                if ( result.getCode() != DcResultCode.ACK )
                {
                    updateMessageForError(result);
                    return null;
                }
            }

            Log.trace("TX calibration configured: {}", data);

            updateMessage(bundle.getString("task_status_msg_ok_dc_configured"));

            return data;
        }

        // Reached only when open() returns false, so nothing was sent.
        updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));

        return null;
    }
}
