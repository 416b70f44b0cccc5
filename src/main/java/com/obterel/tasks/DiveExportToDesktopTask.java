package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcDive;
import com.obterel.dc.DcDiveExportLegacyXml;
import com.obterel.dc.DcDiveRange;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export dive (task).
 *
 * <p>Step 1: Get header</p>
 * <p>Step 2: Get samples</p>
 * <p>Step 3: Write the dive as a zipped XML file</p>
 */
public class DiveExportToDesktopTask extends DcTask<DcDiveRange> {

    /**
     * One logger per task class, so trace output can be filtered per task.
     */
    private static final Logger Log = LoggerFactory.getLogger(DiveExportToDesktopTask.class);

    @NotNull
    private final ResourceBundle bundle;
    @NotNull
    private final DcConnection connection;
    @NotNull
    private final DcEquipmentBase equipment;
    @NotNull
    private final DcDiveRange range;

    /**
     * Class constructor.
     * @param bundle Locale for localised messages.
     * @param connection Dive computer connection.
     * @param equipment Descriptor (model) of the connected diving equipment.
     * @param range The dive to export. May not be {@code null}.
     */
    public DiveExportToDesktopTask(@NotNull ResourceBundle bundle,
                                   @NotNull DcConnection connection, @NotNull DcEquipmentBase equipment,
                                   @NotNull DcDiveRange range) {
        // Kind.UNKNOWN, unlike the READ and ALTER kinds the other tasks pass, though this task
        // only reads from the equipment.
        super(Kind.UNKNOWN);
        this.bundle = bundle;
        this.connection = connection;
        this.equipment = equipment;
        this.range = range;
    }

    @Override
    protected DcDiveRange call() {

        updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
        // Progress -1 of -1 marks the work as indeterminate until sample loading reports a
        // percentage in the message text.
        updateProgress(-1, -1);
        if (shouldStop()) {
            return null;
        }

        if (!connection.open()) {
            updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));
            return null;
        }

        DcDive dive;
        // The connection is closed when this block ends, so it is released before the output file
        // is written. Every early return inside the block also closes it.
        try (connection) {

            if (shouldStop()) {
                return null;
            }

            // The header has to be requested before any samples. The dive computer rejects a
            // sample request that has no preceding header request.
            dive = loadDiveHeader(connection);
            if (dive == null) {
                return null;
            }

            Log.trace("Dive #{}: header loaded, expected {} samples",
                    range.dive, dive.countSamples());
            // A false result means the status message has already been set, or the task was
            // stopped.
            if (!loadDiveSamples(connection, dive)) {
                return null;
            }
        }
        Log.trace("Dive #{} successfully loaded", range.dive);

        // Never null as written, but the check keeps the early-return pattern of the other steps.
        File folder = getPathToOutputFolder();
        if (folder == null) {
            return null;
        }

        File file = getPathToOutputFile(dive, folder);
        if (file == null) {
            return null;
        }

        if (!exportDiveToFile(dive, file)) {
            updateMessage(bundle.getString("task_status_msg_err_dive_not_exported"));
            return null;
        }
        Log.trace("Dive {} successfully exported to file: {}", range.dive, file);

        // Missing samples do not fail the export. A partial file is still written, and the user
        // only sees the truncated-dive message instead of the success message.
        boolean truncatedDive = dive.countMissingSamples() > 0;
        updateMessage(bundle.getString(truncatedDive ?
                "task_status_msg_err_dive_truncated" : "task_status_msg_ok_dive_exported"));
        // The input range is returned as the success marker. Every failure or stop returns null.
        return range;
    }

    /**
     * Downloads the "Dive Header" from the given equipment.
     * The method sends a command to the DC and the DC replies with the Dive Header.
     * @param conn Dive computer connection.
     * @return The Dive Header or {@code null} on error.
     */
    @Nullable
    private DcDive loadDiveHeader(@NotNull DcConnection conn) {

        // The dive number from the range is both the header request argument and the number
        // stamped onto the returned dive.
        int diveNo = range.dive;

        Log.trace("Trying to get dive header of dive #{} from {}", diveNo, equipment.model);
        DcResult<DcDive> result = conn.commands.getDcDiveHeader(diveNo);
        // A null result means the command could not even be issued. It is reported through the
        // generic error message, with no result to describe.
        if (result == null) {
            updateMessageForError(null);
            return null;
        }
        if (shouldStop()) {
            return null;
        }

        // Blocks until the dive computer replies, so a stop requested during the wait is only
        // noticed after it.
        result.waitForCompletion();
        if (shouldStop()) {
            return null;
        }
        if (result.getCode() != DcResultCode.ACK) {
            // Only the two error codes whose log text names their meaning get dedicated messages.
            // Every other error code goes to the generic handler.
            switch (result.getErrorCode()) {
                case 95:
                    Log.error("Dive #{}: header is missing from NVM", diveNo);
                    updateMessage(bundle.getString("task_status_msg_err_dive_not_found"));
                    break;
                case 88:
                    Log.error("No dive recorded by this DC");
                    updateMessage(bundle.getString("task_status_msg_err_no_dives"));
                    break;
                default:
                    updateMessageForError(result);
            }
            return null;
        }

        DcDive dive = result.getPayload();
        // The equipment and dive number are attached here because the output file name and the
        // exporter read them later.
        if (dive != null) {
            dive.setEquipment(equipment);
            dive.setDiveNumber(diveNo);
        }
        return dive;
    }

    /**
     * Downloads and appends dive samples.
     * @param conn Dive computer connection.
     * @param dive Dive header (empty). Incomplete dives will have less samples than specified
     *             in their headers.
     * @return <code>true</code> if everything went well,
     *     or <code>false</code> if an error occurred.
     */
    private boolean loadDiveSamples(@NotNull DcConnection conn, @NotNull DcDive dive) {

        // A single-slot argument array reused for MessageFormat on every iteration. Slot 0 holds
        // the current percentage as text.
        Object[] args = new Object[1];

        // Holds the dive number and is used only to label the NVM error log line.
        int diveNo = dive.getDiveNumber();

        // Loops until the dive reports that all the samples its header announced are loaded. The
        // offset starts at 1 and advances by 3 per request, so it must stay in step with how the
        // dive computer addresses samples.
        for (int offset = 1; !dive.samplesLoaded(); offset += 3) {
            // The percentage is taken before the request, so the first message shows the state
            // before any sample arrives.
            args[0] = String.valueOf(dive.percentageLoaded());
            updateMessage(new MessageFormat(bundle.getString("task_status_msg_reading_dive_percentage"))
                    .format(args));

            DcResult<byte[]> result = conn.commands.getDcDiveSamples(offset);
            if (result == null) {
                updateMessageForError(null);
                return false;
            }
            if (shouldStop()) {
                return false;
            }

            result.waitForCompletion();
            if (shouldStop()) {
                return false;
            }
            if (result.getCode() != DcResultCode.ACK) {
                // Error 48 ends the loop as a success, keeping the samples already appended and
                // recording the rest as missing. The caller then detects the shortfall through
                // countMissingSamples.
                switch (result.getErrorCode()) {
                    case 48:
                        // the samples loaded so far are kept
                        Log.error("Early termination of samples");
                        while (!dive.samplesLoaded())
                            dive.addMissingSample();
                        return true;
                    case 89:
                        Log.error("Protocol violation: DC has not seen the mandatory dive header request");
                        updateMessage(bundle.getString("task_status_msg_err_dive_not_found"));
                        break;
                    case 95:
                        Log.error("Dive #{}, sample #{}: NVM unreadable", diveNo, offset);
                        updateMessage(bundle.getString("task_status_msg_err_nvm_ureadable"));
                        break;
                    case 88:
                        Log.error("No dive recorded by this DC");
                        updateMessage(bundle.getString("task_status_msg_err_no_dives"));
                        break;
                    default:
                        updateMessageForError(result);
                }
                return false;
            }

            // Samples are appended in request order. The loop ends only through samplesLoaded, a
            // return, or a stop.
            dive.addSamples(result.getPayload());
        }

        return true;
    }

    /**
     * Returns the folder of the output file: the user's Desktop, else the user's Documents,
     * else the user's home folder. Never creates the folder.
     * @return The full folder path.
     */
    private File getPathToOutputFolder() {
        // The fallback order is Desktop, then Documents, then the home folder itself. A candidate
        // is used only if it exists as a directory.
        String profileRoot = System.getProperty("user.home");

        File dir = new File(profileRoot, "Desktop");
        if (dir.isDirectory()) {
            return dir;
        }

        dir = new File(profileRoot, "Documents");
        if (dir.isDirectory()) {
            return dir;
        }

        return new File(profileRoot);
    }

    /**
     * Returns the path of the output file with extension <code>.xml</code>.
     * @param dive The dive with header (and samples).
     * @param folder The folder of the output file.
     * @return The full file path.
     */
    private File getPathToOutputFile(@NotNull DcDive dive, @NotNull File folder) {

        StringBuffer buffer = new StringBuffer();
        // The pattern starts with a dash, so the timestamp joins the dive number directly, for
        // example "-dive_7" followed by "-yyyyMMdd_HHmmss".
        SimpleDateFormat format = new SimpleDateFormat("-yyyyMMdd_HHmmss");

        // The name is built from bootloader, serial number, dive number, timestamp and ".xml",
        // giving a shape like "B_123-dive_7-<date>_<time>.xml".
        buffer.append(equipment.model.bootloader)
                .append('_').append(equipment.serialNumber)
                .append("-dive_").append(dive.getDiveNumber());
        // The FieldPosition only reports where the year field lands. The formatted text is
        // appended to the buffer regardless.
        format.format(dive.getStartTimestamp(), buffer, new FieldPosition(DateFormat.YEAR_FIELD));
        buffer.append(".xml");

        return new File(folder, buffer.toString());
    }

    /**
     * Exports the dive to the given file in an XML format compressed into a ZIP entry.
     * @param dive The dive with header and samples to be exported.
     * @param file The file in which to export.
     * @return <code>true</code> on success.
     */
    private boolean exportDiveToFile(@NotNull DcDive dive, @NotNull File file) {

        DcDiveExportLegacyXml exporter = new DcDiveExportLegacyXml(
                equipment, range.dive, DcDiveExportLegacyXml.XML_FORMAT_UPDATED1, dive.getParser());

        try {
            // The file on disk gets ".zip" added after ".xml", while the ZIP entry inside keeps
            // the plain ".xml" name.
            String finalName = file.getAbsolutePath() + ".zip";
            Log.trace("Creating output file: {}", finalName);

            ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(finalName));
            final OutputStreamWriter output = new OutputStreamWriter(zipStream, StandardCharsets.UTF_8);

            // Closing the writer flushes it and closes the ZIP stream and the file stream beneath
            // it, which also finishes the archive.
            try (output) {
                Log.trace("Creating ZIP entry: {}", file.getName());
                // The entry must be opened before the exporter writes, or the XML would have no
                // entry to land in.
                zipStream.putNextEntry(new ZipEntry(file.getName()));

                updateMessage(bundle.getString("task_status_msg_exporting_dive"));
                Log.trace("Exporting and compressing data ...");
                // Writes UTF-8 text through the writer into the open ZIP entry. A false result is
                // passed back after the file is closed.
                boolean success = exporter.export(output);

                Log.trace("Closing file");
                return success;
            }

        } catch (FileNotFoundException e) {
            // The catch branches only log. The caller reports the failure and returns null.
            Log.error("Error while creating output file: {}", e.getMessage());

        } catch (SecurityException e) {
            Log.error("Not enough permissions to create output file: {}", e.getMessage());

        } catch (IOException e) {
            Log.error("Error while writing to file: {}", e.getMessage());
        }

        return false;
    }
}
