/*
 * Finds serial ports that look like a DC's FT230X adapter and picks the one with a device
 * answering. listDcConnections builds an unopened DcConnection for each matching port, and
 * getDcConnection opens them in turn and queries each with getEquipmentInfo.
 */
package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;

import net.dalvavex.lib.util.OSType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcConnectionFactory {
    
    /**
     * Shared zero-length array, returned when nothing is found and passed to toArray as the type
     * hint.
     */
    private static final DcConnection[] EMPTY_ARRAY = new DcConnection[0];
    private static final Logger Log = LoggerFactory.getLogger(DcConnectionFactory.class);
    
    public static DcConnection[] listDcConnections() {
        Log.debug("Scanning for DC serial ports");
        SerialPort[] allPorts = SerialPort.getCommPorts();
        // A null or empty list from the library is treated as no serial ports at all.
        if (allPorts != null && allPorts.length != 0) {
            ArrayList<DcConnection> list = new ArrayList<>();
            // A port matches when its description contains FT230X; on macOS only system names
            // starting with cu. are kept.
            for (SerialPort port : allPorts)
                if (port.getPortDescription().contains("FT230X"))
                    if (!OSType.isOSX() || port.getSystemPortName().startsWith("cu.")) {
                        list.add(new DcConnection(port));
                        Log.debug("Found FT230X port: {}", port.getSystemPortName());
                    }
            return list.toArray(EMPTY_ARRAY);
        }
        Log.error("No serial port available on this computer");
        return EMPTY_ARRAY;
    }
    
    /**
     * Opens each candidate in turn and returns the first that answers an equipment query, still
     * open. A port that does not answer is closed. Returns null if none does.
     */
    public static DcConnection getDcConnection() {
        DcConnection[] ports = listDcConnections();
        Log.debug("Scanning for a serial port with a DC attached");
        for (DcConnection port : ports)
            if (port.open()) {
                // getEquipmentInfo also records the device's bootloader on the connection returned
                // here.
                if (port.getEquipmentInfo("Port discarded, no DC attached") != null)
                    return port;
                port.close();
            }
        Log.debug("No serial port found with a DC attached");
        return null;
    }
    
}
