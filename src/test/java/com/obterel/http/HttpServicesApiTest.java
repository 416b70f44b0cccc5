/*
 * Runs HttpServicesApi and RatioUpgrades against a local web server whose port comes from the
 * forceUpdateUri system property. The expected firmware addresses are built from that same port.
 * One case also swaps forceUpgradeUri for a moment to reach an address that refuses POST, and
 * restores it afterwards. The class cannot initialise unless forceUpdateUri is set, because
 * URI.create rejects null.
 */
package com.obterel.http;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.DcToolAgent;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcSerialNumber;
import com.obterel.dc.DcVersion;

import java.net.URI;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * HttpServicesApi against the web services stand-in: the update descriptor read into the firmware records, the
 * firmware download checked against its md5, and the upgrade service's refusal.
 */
class HttpServicesApiTest {
    private static final String BASE = "http://127.0.0.1:" + URI.create(System.getProperty("forceUpdateUri")).getPort();

    /**
     * Every device has serial 123456, so the only inputs that change between records are model,
     * version and language.
     */
    private static DcEquipmentBase device(DcModel model, DcVersion version, DcLanguage language) {
        return new DcEquipmentBase(model, version, DcSerialNumber.decode(123456), language);
    }

    @Test
    void descriptorGivesTheRecordOfTheBootloaderAndLanguage() {
        final HttpServicesApi api = new HttpServicesApi(DcToolAgent.getUserAgentString());
        final RatioUpdates updates = api.checkForUpdates();
        assertNotNull(updates);
        assertEquals("1.9.0", updates.software.getInfo().version);

        // A German IX3M at 4.1.21 must get the German record at 4.2.0. Versions are compared with
        // compareTo, and 0 means equal.
        final RatioFwUpdates.Info dc = updates.firmware.getInfoFor(device(DcModel.IX3M_GPS_EASY, new DcVersion(4, 1, 21), DcLanguage.German));
        assertEquals(DcLanguage.German, dc.language);
        assertEquals(0, dc.version.compareTo(new DcVersion(4, 2, 0)));
        assertEquals(URI.create(BASE + "/ix3m-de.hex"), dc.uri);
        assertNotNull(api.downloadFirmwareUpdate(dc), "md5 of the served hex text");

        // The transmitter at 1.0.3 is offered 1.1.0 from its own file.
        final RatioFwUpdates.Info tx = updates.firmware.getInfoFor(device(DcModel.WPT_V1, new DcVersion(1, 0, 3), DcLanguage.English));
        assertEquals(0, tx.version.compareTo(new DcVersion(1, 1, 0)));
        assertEquals(URI.create(BASE + "/wpt.hex"), tx.uri);
    }

    @Test
    void a2021ProStepsFromItsOwnModel() {
        final DcEquipmentBase easy = device(DcModel.IX3M_2021_PRO_EASY, new DcVersion(4, 1, 21), DcLanguage.English);
        // A 2021 PRO EASY moves up to the 2021 PRO DEEP, not to another model family.
        assertEquals(DcModel.IX3M_2021_PRO_DEEP, new RatioUpgrades(true).getTargetModel(easy));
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
        final String upgrades = System.setProperty("forceUpgradeUri", BASE + "/update.properties");
        final UpgradeResult missing;
        try {
            missing = new HttpServicesApi(DcToolAgent.getUserAgentString()).sendUpgradeRequest(bundle, request);
        } finally {
            System.setProperty("forceUpgradeUri", upgrades);
        }
        assertTrue(missing.hasFailed());
        // The localised text carries the HTTP status code the server answered with.
        assertEquals("Unexpected server answer (HTTP 405).", missing.getFailureMessage());
    }
}
