/*
 * Drives one DC over a serial link. It owns the jSerialComm port, a frame pool and the DcCommands
 * helper, which calls back into sendCommand to write frames and get a DcResult that waits for the
 * reply. Callers open the port first, then usually call getEquipmentInfo, which records the
 * device's bootloader. sendCommand checks every command against that recorded bootloader, so the
 * record decides which commands may be sent. The reboot and probe methods hand the same port to a
 * DcUploader and, on success, replace the record with the bootloader it found; opening or closing
 * the port clears it.
 */
package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;
import com.obterel.util.EquipmentDump;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcConnection implements AutoCloseable {
    
    private static final Logger Log = LoggerFactory.getLogger(DcConnection.class);
    
    /**
     * Pause in milliseconds between an ACKed bootloader activation and the first probe, giving the
     * device time to restart.
     */
    private static final int REBOOT_WAIT_MS = 3000;
    
    /**
     * Tried in this order by getEquipmentInfo; the first one the device ACKs ends the search, so
     * later entries are only fallbacks.
     */
    private static final DcCommand[] GET_EQUIPMENT_COMMANDS = {
        DcCommand.TX_GET_HW_DATA,
        DcCommand.DC_GET_XTD_EQUIPMENT_TYPE,
        DcCommand.GET_EQUIPMENT_TYPE
    };
    
    @NotNull
    private final SerialPort serialPort;
    @NotNull
    private final DcFramePool framePool;
    /**
     * Bootloader of the attached device as last learned from an equipment query or a probe; null
     * until then and after open or close.
     */
    @Nullable
    private DcBootloader bootloader;
    
    @NotNull
    public final DcCommands commands;
    
    /**
     * Any already open port is closed so the connection starts closed and open() applies its own
     * parameters; a null pool gets a fresh one.
     */
    DcConnection(@NotNull SerialPort serialPort, @Nullable DcFramePool framePool) {
        if (serialPort.isOpen())
            serialPort.closePort();
        
        this.serialPort = serialPort;
        this.framePool = framePool != null ? framePool : new DcFramePool();
        bootloader = null;
        // Built last because DcCommands is given this connection and the final pool.
        commands = new DcCommands(this.framePool, this);
    }
    
    DcConnection(@NotNull SerialPort serialPort) {
        this(serialPort, null);
    }
    
    public DcConnection(String portName) {
        this(SerialPort.getCommPort(portName));
    }
    
    @NotNull
    public String getPortName() {
        return serialPort.getSystemPortName();
    }
    
    @NotNull
    public DcFramePool getFramePool() {
        return framePool;
    }
    
    @Nullable
    public DcBootloader getBootloader() {
        return bootloader;
    }
    
    public boolean isOpen() {
        return serialPort.isOpen();
    }
    
    public boolean open() {
        if (!serialPort.isOpen()) {
            // 115200 baud, 8 data bits, 1 stop bit, no parity, set before the port is opened.
            serialPort.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
            
            if (!serialPort.openPort()) {
                Log.error("Failed to open serial port {}", serialPort.getSystemPortName());
                return false;
            }
            // A freshly opened port may reach another device, so the old bootloader record is
            // dropped.
            bootloader = null;
            Log.debug("Serial port {} successfully opened", serialPort.getSystemPortName());
            return true;
        }
        Log.debug("Serial port {} already open", serialPort.getSystemPortName());
        return true;
    }
    
    @Override
    public void close() {
        if (serialPort.isOpen()) {
            serialPort.closePort();
            bootloader = null;
            Log.debug("Serial port {} successfully closed", serialPort.getSystemPortName());
        }
        else {
            Log.debug("Serial port {} already closed", serialPort.getSystemPortName());
        }
    }
    
    /**
     * Returns the payload of the first query command that gets an ACK. A null result (rejected or
     * not written) or a non-ACK reply moves on to the next command, but an ACK with a null payload
     * still ends the loop and returns null. If no command is ACKed, logs errorMessage and returns
     * null.
     */
    public DcEquipmentBase getEquipmentInfo(String errorMessage) {
        for (DcCommand command : GET_EQUIPMENT_COMMANDS) {
            DcResult<DcEquipmentBase> result = commands.getEquipmentType(command);
            if (result != null) {
                // Blocks until the result has finished before its code is read.
                result.waitForCompletion();
                if (result.getCode() == DcResultCode.ACK) {
                    DcEquipmentBase eq = result.getPayload();
                    if (eq != null) {
                        // Recorded so later sendCommand calls are checked against this device's
                        // bootloader.
                        bootloader = eq.model.bootloader;
                        EquipmentDump.info(Log, eq);
                    }
                    return eq;
                }
                Log.debug("Command {} didn't work", command.name());
            }
        }
        Log.error(errorMessage);
        return null;
    }
    
    /**
     * Asks the running firmware to enter its bootloader, waits REBOOT_WAIT_MS after the ACK, then
     * probes for target with a new DcUploader on the same port. Returns that uploader on success,
     * otherwise null; an interrupt during the wait also gives null.
     */
    @Nullable
    public DcUploader rebootAndWaitBootloader(@Nullable DcBootloader target) {
        try {
            Log.info("Sending command to activate the DC's bootloader");
            DcResult<?> result = commands.activateBootloader();
            if (result != null) {
                result.waitForCompletion();
                if (result.getCode() == DcResultCode.ACK) {
                    // Cleared before the restart so a failed probe leaves no stale record.
                    bootloader = null;
                    Log.info("Waiting for the DC to reboot");
                    Thread.sleep(REBOOT_WAIT_MS);
                    DcUploader uploader = new DcUploader(serialPort);
                    if (uploader.probeForBootloader(target) == DcUploader.Action.Continue) {
                        bootloader = uploader.getBootloader(); 
                        return uploader;
                    }
                    Log.error("Bootloader didn't respond to probes");
                }
                else {
                    Log.error("Bootloader activation failed");
                }
            }
            else {
                Log.error("Reboot sequence not started");
            }
        } catch (@SuppressWarnings("unused") InterruptedException ex) {
            Log.trace("Reboot sequence interrupted");
            // Restores the interrupt status that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
        return null;
    }
    
    /**
     * Probes without rebooting, for a device already in its bootloader; the found bootloader is
     * recorded only on success.
     */
    @Nullable
    public DcUploader probeActiveBootloader(@Nullable DcBootloader target) {
        DcUploader uploader = new DcUploader(serialPort);
        if (uploader.probeForBootloader(target) == DcUploader.Action.Continue) {
            bootloader = uploader.getBootloader(); 
            return uploader;
        }
        Log.error("Bootloader didn't respond to probes");
        return null;
    }
    
    /**
     * Same probe with no target, returning the found bootloader instead of the uploader; the
     * record is left as it was when nothing answers.
     */
    @Nullable
    public DcBootloader probeActiveBootloader() {
        DcUploader uploader = new DcUploader(serialPort);
        DcBootloader bl = uploader.probeForBootloader() == DcUploader.Action.Continue ? uploader.getBootloader() : null;
        if (bl != null)
            bootloader = bl;
        return bl;
    }
    
    <T> DcResult<T> sendCommand(DcCommand command, DcFrame request, @Nullable DcResult.Decoder<T> decoder, @Nullable DcResult.Tenacity tenacity) {
        // The gate for every send: a command not supported by the recorded bootloader is never
        // written. Returns null when rejected or when the write fails, so callers must check for
        // null.
        if (command.isSupportedBy(bootloader)) {
            if (request.write(serialPort)) {
                Log.debug("Command {} successfully sent", command.name());
                // The result gets the port and pool so it can read the reply and decode it with
                // decoder under the given tenacity.
                return new DcResult<>(serialPort, framePool, command, request, decoder, tenacity);
            }
            else {
                Log.error("Failed to send command {}", command.name());
            }
        }
        else {
            Log.error("Connected device doesn't support command {}", command.name());
        }
        return null;
    }

    <T> DcResult<T> sendCommand(DcCommand command, DcFrame request, @Nullable DcResult.Decoder<T> decoder) {
        return sendCommand(command, request, decoder, null);
    }

    <T> DcResult<T> sendCommand(DcCommand command, DcFrame request) {
        return sendCommand(command, request, null);
    }
    
}
