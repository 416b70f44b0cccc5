/*
 * Runs each settings task directly, the way the Home tab controllers create it. The tasks take
 * their connection and descriptor from the shared DcToolContext instance that Device.connect
 * fills. Each case then checks the task's localised result text and what DeviceStandIn kept. Every
 * case connects in a try-with-resources, so the next case starts from a fresh device.
 */
package com.obterel.tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.Device;
import com.obterel.Fx;
import com.obterel.dc.DcDiveRange;
import com.obterel.dc.TxChannel;
import com.obterel.dc.TxEquipmentType;
import com.obterel.dc.TxLedMode;
import com.obterel.dc.TxUserSettings;
import com.obterel.dc.TxUserSettingsBuilder;
import com.obterel.http.RatioUpgrades;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.DeviceStandIn.Kind;

/**
 * The tasks that the settings tabs of Home create, as their controllers create them, against the device stand-in
 * (and the web stand-in for the upgrade).
 */
class SettingsTasksTest {
    private final DcToolContext context = DcToolContext.getInstance();

    private static String text(String key) {
        return DcToolContext.getInstance().getLocalisedTextBundle().getString(key);
    }

    @Test
    void ownerTabSavesTheName() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            // "JOHN.DOE" has eight characters. The stored name keeps zero padding after them, and
            // ownerName() strips that padding before the comparison.
            assertEquals(text("task_status_msg_ok_dc_configured"), Fx.run(new SetDiveComputerOwnerNameTask("JOHN.DOE")));
            assertEquals("JOHN.DOE", device.standIn.ownerName());
        }
    }

    @Test
    void radioTabLoadsSavesAndReloadsTheCalibration() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            GetTxCalibrationTask load = new GetTxCalibrationTask();
            Fx.run(load);
            // The calibration starts at 0 on a fresh device.
            assertEquals(0, load.get());
            assertEquals(text("task_status_msg_ok_dc_configured"), Fx.run(new SetTxCalibrationTask(-4)));
            // The device stores the signed byte, so -4 stays -4, and the reload shows that it also
            // reads back negative.
            assertEquals(-4, device.standIn.txCalibration());
            GetTxCalibrationTask reload = new GetTxCalibrationTask();
            Fx.run(reload);
            assertEquals(-4, reload.get());
        }
    }

    @Test
    void divesTabLoadsTheRangeOrAnEmptyOne() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            DiveRangeLoadTask load = new DiveRangeLoadTask();
            Fx.run(load);
            DcDiveRange range = load.get();
            // DeviceStandIn reports dives 1 to 3 for the DC kind. For DC_EMPTY it refuses the
            // range, and the task yields an empty range instead of failing.
            assertEquals(1, range.start);
            assertEquals(3, range.end);
        }
        try (Device device = Device.connect(Kind.DC_EMPTY)) {
            DiveRangeLoadTask load = new DiveRangeLoadTask();
            Fx.run(load);
            assertTrue(load.get().isEmpty());
        }
    }

    @Test
    void divesTabExportsADiveAndMarksTheSamplesOfATruncatedOne(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // Redirects the export into the temp directory. The finally restores the earlier value so
        // later cases write to the usual place.
        System.setProperty("user.home", home.toString());
        try (Device device = Device.connect(Kind.DC)) {
            DiveRangeLoadTask load = new DiveRangeLoadTask();
            Fx.run(load);
            DcDiveRange range = load.get();

            // Dive 1 announces 8*1+4 = 12 samples and holds all of them, so there are twelve
            // <sample> elements and no missing markers.
            String xml = export(range.newRangeForDive(1), "ok_dive_exported", home);
            assertTrue(xml.contains("<diveSamples>12</diveSamples>"), xml);
            assertEquals(12, count(xml, "<sample>"));
            assertEquals(0, count(xml, " missing -->"));

            // Dive 2 announces 8*2+4 = 20 samples but holds only 9, so 20-9 = 11 samples are
            // marked missing instead of the export failing.
            xml = export(range.newRangeForDive(2), "err_dive_truncated", home);
            assertTrue(xml.contains("<diveSamples>20</diveSamples>"), xml);
            assertEquals(9, count(xml, "<sample>"));
            assertEquals(11, count(xml, " missing -->"));
            assertTrue(xml.contains("<!-- sample #19 missing -->"), xml);

            // The home now points at a directory that does not exist, so writing the file fails
            // and the task reports it as not exported.
            System.setProperty("user.home", home.resolve("missing").toString());
            assertEquals(text("task_status_msg_err_dive_not_exported"), Fx.run(new DiveExportToDesktopTask(
                    context.getLocalisedTextBundle(), context.getDcConnection(), context.getDcDescriptor(), range)));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /** Runs the export as TabDcDivesController creates it and returns the XML of the file it named. */
    private String export(DcDiveRange range, String message, Path home) throws Exception {
        ResourceBundle bundle = context.getLocalisedTextBundle();
        assertEquals(text("task_status_msg_" + message), Fx.run(new DiveExportToDesktopTask(bundle,
                context.getDcConnection(), context.getDcDescriptor(), range)));
        // The dive number is part of the pattern, so dive 1's file does not match when dive 2's is
        // looked up. Exactly one match shows that each export wrote one timestamped file.
        File[] files = home.toFile().listFiles((dir, name) ->
                name.matches("IX3M_123456-dive_" + range.dive + "-\\d{8}_\\d{6}\\.xml\\.zip"));
        assertEquals(1, files.length);
        try (ZipFile zip = new ZipFile(files[0])) {
            // The zip holds a single entry named after the file without ".zip".
            ZipEntry entry = zip.getEntry(files[0].getName().replace(".zip", ""));
            return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int count(String text, String part) {
        // Pattern.quote makes "<sample>" and " missing -->" match literally, and find() counts
        // matches that do not overlap.
        Matcher m = Pattern.compile(Pattern.quote(part)).matcher(text);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    @Test
    void upgradeTabSendsTheTokenAndShowsTheRefusal() throws Exception {
        try (Device device = Device.connect(Kind.DC)) {
            context.setUpgradesDescriptor(new RatioUpgrades(context.getHttpServicesApi().upgradesAvailable()));
            // The upgrade task only makes sense when an upgrade path exists for the connected
            // device, so that is checked before sending.
            assertTrue(context.getUpgradesDescriptor().canUpgrade(context.getDcDescriptor()));
            UpgradeDiveComputerTask task = new UpgradeDiveComputerTask("ABCD-1234-EFGH-5678");
            assertEquals("The authorisation token is not valid for this device.", Fx.run(task));
            // When the token is refused, the task's value is null and only its message tells why.
            assertNull(task.get());
        }
    }

    @Test
    void wptRadioTabSavesChannelAndLockReportedAfterAReconnect() throws Exception {
        try (Device device = Device.connect(Kind.TX)) {
            TxChannel channel = ((TxEquipmentType) context.getDcDescriptor()).transmitterId.withChannel(7).withLock(true);
            assertEquals(text("task_status_msg_ok_tx_configured"), Fx.run(new SetTransmitterIdTask(channel)));
            // Channel 7 sits in bits 0-4 and the lock in bit 7, so the stored byte is 0x80 | 7 =
            // 0x87.
            assertEquals(0x87, device.standIn.txId());

            // A new search reads the identification again, and that identification includes the
            // stored byte. This is how the descriptor's transmitterId comes to show the saved
            // channel and lock.
            FindDiveComputerTask reconnect = new FindDiveComputerTask();
            Fx.run(reconnect);
            assertEquals(Boolean.TRUE, reconnect.get());
            TxChannel reported = ((TxEquipmentType) context.getDcDescriptor()).transmitterId;
            assertEquals(7, reported.getChannel());
            assertTrue(reported.getLockState());
        }
    }

    @Test
    void wptLedTabLoadsSavesAndReadsBackTheSettings() throws Exception {
        try (Device device = Device.connect(Kind.TX)) {
            GetTransmitterUserSettingsTask load = new GetTransmitterUserSettingsTask();
            Fx.run(load);
            TxUserSettings loaded = load.get();
            // The device's default array {3, 1500, 4, 1, 50, 100, 5} reads back as MULTI_FLASH
            // with those values.
            assertEquals(new TxUserSettings(TxLedMode.MULTI_FLASH, 1500, 4, 1, 50, 100, 5), loaded);

            TxUserSettings changed = new TxUserSettingsBuilder(loaded).setLedMode(TxLedMode.SINGLE_FLASH)
                    .setLedIntensity(700).setLedPeriod(10).setLedOnPeriod(5).setHpHighThreshold(200).setTxPeriod(60).build();
            assertEquals(text("task_status_msg_ok_tx_configured"), Fx.run(new SetTransmitterUserSettingsTask(changed)));
            // The order is mode, intensity, period, on period, low, high and TX period.
            // SINGLE_FLASH is stored as 2 and the low threshold 50 is unchanged. The other values
            // fit the device's limits: an on period of 5 is half of 10, a high threshold of 200 is
            // allowed outside mode 3, and 60 is the longest TX period.
            assertArrayEquals(new int[] { 2, 700, 10, 5, 50, 200, 60 }, device.standIn.txSettings());

            GetTransmitterUserSettingsTask reload = new GetTransmitterUserSettingsTask();
            Fx.run(reload);
            assertEquals(changed, reload.get());
        }
    }
}
