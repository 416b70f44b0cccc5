/*
 * Connects in turn to a dive computer, a transmitter and no device, each closed before the next
 * connect. After each connect it checks what the shared DcToolContext instance holds, to show that
 * the last connection replaces what the previous one stored.
 */
package com.obterel.tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.Device;
import com.obterel.dc.DcModel;

import org.junit.jupiter.api.Test;

import stubs.DeviceStandIn.Kind;

/**
 * Connect's task finds the device stand-in through the FT230X entry and stores it in the context.
 */
class FindDiveComputerTaskTest {

    @Test
    void findsTheDeviceAndStoresItInTheContext() throws Exception {
        DcToolContext context = DcToolContext.getInstance();
        try (Device device = Device.connect(Kind.DC)) {
            // device.message is passed as the assertion message, so a failed search shows its
            // reason.
            assertEquals(Boolean.TRUE, device.found, device.message);
            assertEquals(DcModel.IX3M_GPS_EASY, context.getDcDescriptor().model);
            assertEquals("ttyUSB0", context.getDcConnection().getPortName());
            assertTrue(context.isConnectedToDiveComputer());
        }
        try (Device device = Device.connect(Kind.TX)) {
            assertEquals(Boolean.TRUE, device.found, device.message);
            assertEquals(DcModel.WPT_V1, context.getDcDescriptor().model);
            assertTrue(context.isConnectedToWirelessTx());
        }
        try (Device device = Device.connect(null)) {
            // With nothing to find, found is null rather than false, and the message is the
            // localised not-found text.
            assertNull(device.found);
            assertEquals(context.getLocalisedTextBundle().getString("task_status_msg_err_device_not_found"), device.message);
        }
    }
}
