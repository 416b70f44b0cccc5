package com.obterel.http;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.DcToolAgent;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcSerialNumber;
import com.obterel.dc.DcVersion;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebStandIn;

/**
 * HttpServicesApi against the web services stand-in: the update descriptor read into the firmware records, the
 * firmware download checked against its md5, and the upgrade service's refusal.
 */
class HttpServicesApiTest {
    private static WebStandIn server;

    @BeforeAll
    static void start() throws IOException {
        server = WebStandIn.start(Path.of("stubs", "web"), 0);
        System.setProperty("forceUpdateUri", server.base() + "/update.properties");
        System.setProperty("forceUpgradeUri", server.base() + WebStandIn.UPGRADE_PATH);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("forceUpdateUri");
        System.clearProperty("forceUpgradeUri");
        server.close();
    }

    private static DcEquipmentBase device(DcModel model, DcVersion version, DcLanguage language) {
        return new DcEquipmentBase(model, version, DcSerialNumber.decode(123456), language);
    }

    @Test
    void descriptorGivesTheRecordOfTheBootloaderAndLanguage() {
        final HttpServicesApi api = new HttpServicesApi(DcToolAgent.getUserAgentString());
        final RatioUpdates updates = api.checkForUpdates();
        assertNotNull(updates);
        assertEquals("1.9.0", updates.software.getInfo().version);

        final RatioFwUpdates.Info dc = updates.firmware.getInfoFor(device(DcModel.IX3M_GPS_EASY, new DcVersion(4, 1, 21), DcLanguage.German));
        assertEquals(DcLanguage.German, dc.language);
        assertEquals(0, dc.version.compareTo(new DcVersion(4, 2, 0)));
        assertEquals(URI.create(server.base() + "/ix3m-de.hex"), dc.uri);
        assertNotNull(api.downloadFirmwareUpdate(dc), "md5 of the served hex text");

        final RatioFwUpdates.Info tx = updates.firmware.getInfoFor(device(DcModel.WPT_V1, new DcVersion(1, 0, 3), DcLanguage.English));
        assertEquals(0, tx.version.compareTo(new DcVersion(1, 1, 0)));
        assertEquals(URI.create(server.base() + "/wpt.hex"), tx.uri);
    }

    @Test
    void upgradeRequestEndsInTheRefusalWithItsMessage() {
        final ResourceBundle bundle = ResourceBundle.getBundle("LocalisedTextBundle");
        final var request = new RatioUpgrades(true).getUpgradeRequest(
                device(DcModel.IX3M_GPS_EASY, new DcVersion(4, 1, 21), DcLanguage.English), "ABCD-EFGH-JKLM-NPQR");
        final UpgradeResult result = new HttpServicesApi(DcToolAgent.getUserAgentString()).sendUpgradeRequest(bundle, request);
        assertTrue(result.hasFailed());
        assertEquals(UpgradeStatusCode.DeniedInvalidToken, result.getResponseCode());
        assertEquals("The authorisation token is not valid for this device.", result.getFailureMessage());

        // The stand-in serves files to GET only: a POST elsewhere gets 405, shown as its localised message
        System.setProperty("forceUpgradeUri", server.base() + "/update.properties");
        final UpgradeResult missing = new HttpServicesApi(DcToolAgent.getUserAgentString()).sendUpgradeRequest(bundle, request);
        assertTrue(missing.hasFailed());
        assertEquals("Unexpected server answer (HTTP 405).", missing.getFailureMessage());
    }
}
