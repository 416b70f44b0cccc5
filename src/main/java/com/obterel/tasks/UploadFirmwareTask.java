/*
 * Downloads the selected firmware, gets an uploader from the device's bootloader, and streams the
 * firmware to it frame by frame, returning true once the last frame has been accepted. A loop in
 * call() acts as a state machine: uploadNotStarted and frame pick the next step, and each returned
 * action decides whether to go on, restart from the beginning or stop. mayFailCrc marks the span
 * between an accepted first frame and completion; a failure within it restores the previous
 * bootloader in the context through terminateWithFailure. Quitting is disallowed while the
 * uploader is in use.
 */
package com.obterel.tasks;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcFirmware;
import com.obterel.dc.DcUploader;
import com.obterel.gui.DcToolApplication;
import com.obterel.http.DcUpdateOptions;
import com.obterel.http.RatioFwUpdates;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the selected firmware update and uploads it to the device bootloader.
 */
public class UploadFirmwareTask extends DcTask<Boolean>
{
    private static final Logger  Log = LoggerFactory.getLogger(UploadFirmwareTask.class);
    private static final int  UPLOAD_NRETRIES = 5;

    /**
     * Reused argument array for MessageFormat in updateProgress; only slot 0 is used.
     */
    private final Object[] args = new Object[1];
    /**
     * True from the moment the first frame is answered with Continue until the last frame has been
     * sent; it is reset at the start of every call so a new run never inherits it.
     */
    private boolean mayFailCrc;

    public UploadFirmwareTask()
    {
        super(DcTask.Kind.ALTER);
    }

    @Override
    protected Boolean call()
    {
        mayFailCrc = false;

        final DcToolContext          context = DcToolContext.getInstance();
        final ResourceBundle         bundle  = context.getLocalisedTextBundle();
        final DcUpdateOptions        options = context.getUpdateOptions();
        // The assert only checks when the JVM runs with assertions enabled; otherwise the next
        // line dereferences options directly.
        assert options != null;

        // The bootloader known before this upload; it is passed when starting the upload and is
        // put back in the context after a failed partial upload.
        final DcBootloader           previousBootloader = options.getCurrentBootloader();
        final RatioFwUpdates.Info    updateInfo = options.getSelectedInfo();

        updateMessage(bundle.getString("task_status_msg_download_firmware"));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        // The download happens before any connection is opened, so a failed download leaves the
        // device untouched.
        final DcFirmware firmware = context.getHttpServicesApi().downloadFirmwareUpdate(updateInfo);

        if ( shouldStop() ) return null;

        if (firmware == null)
        {
            updateMessage(bundle.getString("task_status_msg_err_firmware_invalid"));
            return null;
        }

        updateMessage(bundle.getString(context.isConnectedToDiveComputer()
            ? "task_status_msg_connect_to_dc"
            : "task_status_msg_connect_to_tx"));
        updateProgress(-1L, -1L);

        if ( shouldStop() ) return null;

        final DcConnection connection = context.getDcConnection();

        if ( connection.open() )
        {
            // The outer try lets the finally block run after the try-with-resources has closed the
            // connection.
            try
            {
                try (connection)
                {
                    if ( shouldStop() ) return null;

                    updateMessage(bundle.getString("task_status_msg_wait_bootloader"));
                    updateProgress(-1L, -1L);

                    if ( shouldStop() ) return null;

                    DcUploader uploader = null;

                    /*
                     * When the options carry a firmware the device is rebooted into its bootloader;
                     * otherwise (or if that fails) an already active bootloader is probed.
                     */
                    if (options.hasFirmware())
                    {
                        // A null here is not final; the code falls through to probing an already
                        // active bootloader.
                        uploader = connection.rebootAndWaitBootloader(previousBootloader);

                        if (shouldStop()) return null;

                        if (uploader == null) updateMessage(bundle.getString("task_status_msg_retry_uploader_not_started"));
                    }

                    if (uploader == null)
                    {
                        uploader = connection.probeActiveBootloader(previousBootloader);

                        if (shouldStop()) return null;

                        if (uploader == null)
                        {
                            updateMessage(bundle.getString("task_status_msg_err_uploader_not_started"));
                            return null;
                        }
                    }

                    /*
                     * Disallow application quit while the upload is in progress.
                     */
                    DcToolApplication.setDisallowQuit(true);

                    // uploadNotStarted and frame together form the state: true means start the
                    // upload, false with a null frame means send the first frame, and false with a
                    // frame means send the frame after it.
                    boolean uploadNotStarted = true;
                    DcFirmware.Frame frame = null;
                    // One retry budget covers the whole upload and is never reset after progress.
                    // With 5, Restart is honoured four times: the fifth Restart drops the count to
                    // 0 and ends the loop without waiting.
                    int retryCount = UPLOAD_NRETRIES;

                    do
                    {
                        final DcUploader.Action action;

                        if (uploadNotStarted)
                        {
                            // A stop here returns null directly rather than through
                            // terminateWithFailure, before any frame of this attempt has been
                            // sent.
                            action = uploader.startUpload(previousBootloader);

                            if ( shouldStop() ) return null;
                        }
                        else if (frame == null) // firstFrame
                        {
                            frame = firmware.getFirstFrame();

                            updateProgress(frame, bundle);

                            action = uploader.sendFrame(frame);

                            // Only Continue on the first frame opens the mayFailCrc span; any
                            // other answer leaves the flag as it was.
                            if (action == DcUploader.Action.Continue) mayFailCrc = true;

                            if ( shouldStop() ) return terminateWithFailure(context, previousBootloader);
                        }
                        else
                        {
                            // Completion is detected on the pass after the last frame was answered
                            // with Continue, when no frame follows the current one.
                            if (!firmware.hasNextFrame(frame)) // lastFrameSent
                            {
                                mayFailCrc = false;

                                Log.info("Firmware upload OK");

                                updateMessage(bundle.getString("task_status_msg_ok_firmware_uploaded"));

                                return true;
                            }

                            // upload in progress
                            frame = firmware.getNextFrame(frame);

                            updateProgress(frame, bundle);

                            action = uploader.sendFrame(frame);

                            if ( shouldStop() ) return terminateWithFailure(context, previousBootloader);
                        }

                        // Example: startUpload returns Continue, so the state moves to sending the
                        // first frame with frame reset to null; Continue after a frame leaves the
                        // state unchanged, and the next pass sends the following frame.
                        switch (action)
                        {
                            case Continue:
                                if (uploadNotStarted)
                                {
                                    uploadNotStarted = false;
                                    frame = null;
                                }
                                break;

                            case Restart:
                                if (--retryCount > 0)
                                {
                                    updateMessage(bundle.getString("task_status_msg_retry_bootloader"));

                                    final DcUploader.Action restartAction = uploader.waitForRestart();

                                    if ( shouldStop() ) return terminateWithFailure(context, previousBootloader);

                                    // Any answer from waitForRestart other than Continue ends the
                                    // upload as interrupted.
                                    if (restartAction == DcUploader.Action.Continue)
                                    {
                                        // the upload restarts from the beginning
                                        uploadNotStarted = true;
                                        frame = null;
                                        break;
                                    }

                                    updateMessage(bundle.getString("task_status_msg_op_interrupted"));
                                    retryCount = 0;
                                }
                                break;

                            case Interrupt:
                                updateMessage(bundle.getString("task_status_msg_op_interrupted"));
                                retryCount = 0;
                                break;

                            case Abort:
                                updateMessage(bundle.getString("task_status_msg_op_aborted"));
                                retryCount = 0;
                                break;

                            // Other action values keep the current state, and the next pass takes
                            // the step that state selects.
                            default:
                                break;
                        }
                    }
                    while (retryCount > 0);

                    // The loop ended from retries or Interrupt/Abort, or on a stop request; after a
                    // partial upload the previous bootloader is restored in the context.
                    return terminateWithFailure(context, previousBootloader);
                }
            }
            finally
            {
                // Runs on every exit once open() succeeded, including the early returns made
                // before quit was disallowed, and only after the connection is closed.
                DcToolApplication.setDisallowQuit(false);
            }
        }

        updateMessage(bundle.getString(context.isConnectedToDiveComputer()
            ? "task_status_msg_err_dc_not_connected"
            : "task_status_msg_err_tx_not_connected"));

        return null;
    }

    private void updateProgress(@NotNull final DcFirmware.Frame frame, @NotNull final ResourceBundle bundle)
    {
        // The percentage goes in as a String, so MessageFormat inserts it as is instead of
        // applying locale number formatting.
        args[0] = String.valueOf(frame.percentage());
        final String msg = new MessageFormat(bundle.getString("task_status_msg_upload_percentage")).format(args);

        updateMessage(msg);
        // Progress becomes the frame index out of the frame count, replacing the -1/-1 set before
        // the upload.
        updateProgress(frame.index, frame.count);

    }

   /**
    * If mayFailCrc is true, sets the previously recognised bootloader as the active bootloader in context.
    * Then returns "null" as upload result (task failure).
    */
   private Boolean terminateWithFailure(@NotNull final DcToolContext context, @NotNull final DcBootloader previousBootloader)
   {
       // mayFailCrc is false before the first frame is accepted and after the last one is sent, so
       // a failure in those cases leaves the context unchanged.
       if (mayFailCrc) context.setDcBootloader(previousBootloader);

       return null;
   }
}
