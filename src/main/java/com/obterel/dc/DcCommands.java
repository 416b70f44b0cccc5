/*
 * Builds command frames and sends them to a dive computer or wireless transmitter. Each command
 * method takes a frame from the pool, appends the command code, a fixed marker byte and any
 * arguments, then passes it to DcConnection.sendCommand, optionally with a decoder and a retry
 * tenacity; the result comes back as a DcResult. Every command has a twin overload that uses the
 * default connection given at construction. The connection must already be open, which is checked
 * only by assertions.
 */
package com.obterel.dc;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Commands that can be send to connected dive computers and wireless transmitters
 */
public class DcCommands {

    public static final int OWNER_NAME_MAX_LENGTH = 10;

    /**
     * Never null: the constructor substitutes a new DcFramePool when none is given, so every
     * command can call newFrame without a check.
     */
    @NotNull
    private final DcFramePool framePool;
    /**
     * Held weakly, so this object does not keep the connection alive. Once the connection is
     * collected, or if null was passed, the default-connection overloads throw.
     */
    @NotNull
    private final WeakReference<DcConnection> defaultConnection;


    /**
     * A null connection is accepted; only the explicit-connection methods work then.
     */
    public DcCommands(@Nullable DcFramePool framePool, @Nullable DcConnection connection) {
        this.framePool = framePool != null ? framePool : new DcFramePool();
        this.defaultConnection = new WeakReference<>(connection);
    }

    public DcCommands(@Nullable DcFramePool framePool) {
        this(framePool, null);
    }

    public DcCommands() {
        this(null, null);
    }

    @NotNull
    public DcFramePool getFramePool() {
        return framePool;
    }

    @NotNull
    private DcConnection defaultConnectionOrThrowError() {
        // Dereferences the weak reference once into a local, so the null check and the returned
        // value refer to the same object.
        DcConnection c = defaultConnection.get();
        if (c == null) {
            throw new IllegalStateException("Default connection is null");
        }
        return c;
    }


    /**
     * Command #11 - read DC's equipment type
     *
     */
    public DcResult<DcEquipmentBase> getEquipmentType(@NotNull DcConnection connection, @NotNull DcCommand command) {
        // Accepts three command codes that share one request layout: the command followed by a
        // single fixed byte.
        assert command == DcCommand.TX_GET_HW_DATA || command == DcCommand.GET_EQUIPMENT_TYPE ||
                command == DcCommand.DC_GET_XTD_EQUIPMENT_TYPE;
        assert connection.isOpen();

        // The transmitter variant retries with DcResult.DEFAULT_WPT_TENACITY, the other two with
        // DcResult.DEFAULT_TENACITY; the reply is parsed by DcEquipmentBase.DECODER.
        return connection.sendCommand(
                command,
                framePool.newFrame()
                        .append(command)
                        .append8(237)
                        .prepare(),
                DcEquipmentBase.DECODER,
                command == DcCommand.TX_GET_HW_DATA ? DcResult.DEFAULT_WPT_TENACITY : DcResult.DEFAULT_TENACITY
        );
    }

    /**
     * Same as {@link #getEquipmentType(DcConnection, DcCommand)} with default connection
     *
     */
    public DcResult<DcEquipmentBase> getEquipmentType(@NotNull DcCommand command) {
        // Throws IllegalStateException through defaultConnectionOrThrowError when no default
        // connection is available; the same holds for every other default-connection overload
        // below.
        return getEquipmentType(defaultConnectionOrThrowError(), command);
    }

    /**
     * Command #10 - activate bootloader fot firmware upload
     *
     */
    public DcResult<Void> activateBootloader(@NotNull DcConnection connection) {
        assert connection.isOpen();

        // No decoder or tenacity is passed, so the short sendCommand overload decides how the
        // reply and retries are handled.
        return connection.sendCommand(
                DcCommand.ACTIVATE_BOOTLOADER,
                framePool.newFrame()
                        .append(DcCommand.ACTIVATE_BOOTLOADER)
                        .append8(0xc9)
                        .append8(0x4b)
                        .prepare()
        );
    }

    /**
     * Same as {@link #activateBootloader(DcConnection)} with default connection
     *
     */
    public DcResult<Void> activateBootloader() {
        return activateBootloader(defaultConnectionOrThrowError());
    }


    /**
     * Command #16 - reset to default user settings
     *
     */
    public DcResult<Void> resetToDefaults(@NotNull DcConnection connection) {
        assert connection.isOpen();

        return connection.sendCommand(
                DcCommand.SET_DEFAULTS,
                framePool.newFrame()
                        .append(DcCommand.SET_DEFAULTS)
                        .append8(0xa4)
                        .prepare()
        );
    }

    /**
     * Same as {@link #resetToDefaults(DcConnection)} with default connection
     *
     */
    public DcResult<Void> resetToDefaults() {
        return resetToDefaults(defaultConnectionOrThrowError());
    }


    /**
     * Command #19 - set DC's date/time and timezone
     *
     */
    public DcResult<Void> syncDateTimeZone(@NotNull DcConnection connection, @NotNull DcCommand command) {
        assert command == DcCommand.DC_TIME_SYNCHRONIZATION || command == DcCommand.TX_TIME_SYNCHRONIZATION;
        assert connection.isOpen();

        // The time is captured once, so the system time and the zone offset sent together come
        // from the same instant.
        final DcDatetimeSync dt = DcDatetimeSync.now();
        DcFrame frame = framePool.newFrame().append(command);

        // Only the transmitter variant carries an extra fixed byte before the time payload. The
        // frame is then command, [0x35], 32-bit system time, 8-bit offset.
        if (command == DcCommand.TX_TIME_SYNCHRONIZATION) {
            frame.append8(0x35);
        }
        frame.append32(dt.getDcSystime()).append8(dt.getDcOffset()).prepare();
        // No decoder is given, since the reply carries no data; the tenacity follows the same
        // transmitter/computer split as getEquipmentType.
        return connection.sendCommand(
                command,
                frame,
                null,
                command == DcCommand.TX_TIME_SYNCHRONIZATION ? DcResult.DEFAULT_WPT_TENACITY : DcResult.DEFAULT_TENACITY
        );
    }

    /**
     * Same as {@link #syncDateTimeZone(DcConnection, DcCommand)} with default connection
     *
     */
    public DcResult<Void> syncDateTimeZone(@NotNull DcCommand command) {
        return syncDateTimeZone(defaultConnectionOrThrowError(), command);
    }

    /**
     * Command #58 - Set transmitter channel id
     *
     */
    public DcResult<Void> setTransmitterId(@NotNull DcConnection connection, @NotNull TxChannel ch) {
        assert connection.isOpen();

        // The lock state goes into the top bit of the id byte, e.g. channel 5 locked gives 0x85. A
        // channel above 0x7F would overlap that bit.
        int id = ch.getChannel();
        if (ch.getLockState()) {
            // 0b10000000
            id |= 0x80;
        }
        return connection.sendCommand(
                DcCommand.TX_SET_TX_ID,
                framePool.newFrame()
                        .append(DcCommand.TX_SET_TX_ID)
                        .append8(0x4b)
                        .append8(id)
                        .prepare(),
                null,
                DcResult.DEFAULT_WPT_TENACITY
        );
    }

    /**
     * Same as {@link #setTransmitterId(DcConnection, TxChannel)} with default connection
     *
     */
    public DcResult<Void> setTransmitterId(@NotNull TxChannel ch) {
        return setTransmitterId(defaultConnectionOrThrowError(), ch);
    }

    /**
     * Command #64 - get transmitter user settings
     *
     */
    public DcResult<TxUserSettings> getTransmitterUserSettings(@NotNull DcConnection connection) {
        assert connection.isOpen();

        return connection.sendCommand(
                DcCommand.TX_GET_USER_SETTINGS,
                framePool.newFrame()
                        .append(DcCommand.TX_GET_USER_SETTINGS)
                        .append8(0xa4)
                        .prepare(),
                TxUserSettings.DECODER, DcResult.DEFAULT_WPT_TENACITY
        );
    }

    /**
     * Same as {@link #getTransmitterUserSettings(DcConnection)} with default connection
     *
     */
    public DcResult<TxUserSettings> getTransmitterUserSettings() {
        return getTransmitterUserSettings(defaultConnectionOrThrowError());
    }

    /**
     * Command #65 - set transmitter user settings
     *
     */
    public DcResult<Void> setTransmitterUserSettings(@NotNull DcConnection connection, @NotNull TxUserSettings settings) {
        assert connection.isOpen();

        // Fields are sent in this fixed order and width: after the marker byte come the mode id (1
        // byte), intensity, period and on-period (2 bytes each) and the three pressure fields (1
        // byte each), 11 bytes in all after the command.
        return connection.sendCommand(
                DcCommand.TX_SET_USER_SETTINGS,
                framePool.newFrame()
                        .append(DcCommand.TX_SET_USER_SETTINGS)
                        .append8(0xaf)
                        .append8(settings.ledMode.id)
                        .append16(settings.ledIntensity)
                        .append16(settings.ledPeriod)
                        .append16(settings.ledOnPeriod)
                        .append8(settings.hpLowThreshold)
                        .append8(settings.hpHighThreshold)
                        .append8(settings.hpTxPeriod)
                        .prepare(),
                null, DcResult.DEFAULT_WPT_TENACITY
        );
    }

    /**
     * Same as {@link #setTransmitterUserSettings(DcConnection, TxUserSettings)} with default connection
     *
     */
    public DcResult<Void> setTransmitterUserSettings(@NotNull TxUserSettings settings) {
        return setTransmitterUserSettings(defaultConnectionOrThrowError(), settings);
    }

    /**
     * Command #50 - set owner name
     * <p>
     * Set DC's owner name to specified value. Names longer than 10 characters are truncated,
     * shorter ones are padded with zeros.
     *
     */
    public DcResult<Void> setOwnerName(@NotNull DcConnection connection, @NotNull String name) {
        assert connection.isOpen();

        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_SET_OWNER_NAME);
        // Longer names are cut to the first ten characters, e.g. "ABCDEFGHIJKL" becomes
        // "ABCDEFGHIJ".
        final String str = name.length() > OWNER_NAME_MAX_LENGTH ? name.substring(0, OWNER_NAME_MAX_LENGTH) : name;

        for (int i = 0; i < str.length(); i++) {
            // Each character is passed as one append8 call, one byte slot per character.
            frame.append8(str.charAt(i));
        }
        // Pads with zero bytes so the name field is always ten bytes; "Bob" gives three character
        // bytes followed by seven zeros.
        for (int i = str.length(); i < OWNER_NAME_MAX_LENGTH; i++) {
            frame.append8(0);
        }
        return connection.sendCommand(DcCommand.DC_SET_OWNER_NAME, frame.prepare());
    }

    /**
     * Same as {@link #setOwnerName(DcConnection, String)} with default connection
     *
     */
    public DcResult<Void> setOwnerName(@NotNull String name) {
        return setOwnerName(defaultConnectionOrThrowError(), name);
    }

    /**
     * Command #32 - get DC data as in {@link DcHardwareData}
     *
     */
    public DcResult<DcHardwareData> getDcHardwareData(@NotNull DcConnection connection) {
        assert connection.isOpen();

        // Uses the sendCommand overload with a decoder but no tenacity, unlike the transmitter
        // commands, which pass one.
        return connection.sendCommand(
                DcCommand.DC_GET_HW_DATA,
                framePool.newFrame()
                        .append(DcCommand.DC_GET_HW_DATA)
                        .append8(0xe0)
                        .prepare(),
                DcHardwareData.DECODER
        );
    }

    /**
     * Same as {@link #getDcHardwareData(DcConnection)} with default connection
     *
     */
    public DcResult<DcHardwareData> getDcHardwareData() {
        return getDcHardwareData(defaultConnectionOrThrowError());
    }

    /**
     * Command #1F - set wireless transmitter tx level
     * <p>
     *
     */
    public DcResult<Void> setTxCalibration(@NotNull DcConnection connection, int txLevel) {
        assert connection.isOpen();

        // The level follows the fixed marker as a single append8 byte.
        return connection.sendCommand(
                DcCommand.DC_SET_TX_CALIBRATION,
                framePool.newFrame()
                        .append(DcCommand.DC_SET_TX_CALIBRATION)
                        .append8(0x13)
                        .append8(txLevel)
                        .prepare()
        );
    }

    /**
     * Same as {@link #setTxCalibration(DcConnection, int)} with default connection
     *
     */
    public DcResult<Void> setTxCalibration(int txLevel) {
        return setTxCalibration(defaultConnectionOrThrowError(), txLevel);
    }

    /**
     * Command #1B - enable one of computer's supported passcodes
     * <p>
     *
     */
    public DcResult<Void> enablePincode(@NotNull DcConnection connection, DcModel pinAlgo, DcModel pinSequence, int pintype, long currentTime) {
        assert connection.isOpen();

        // The 64-bit field combines the time with the model ids: currentTime 1000, pinAlgo.id 1
        // and pinSequence.id 2 give 1000 + 2 + 6 = 1008. The pin type byte comes before it.
        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_ENABLE_PINCODE).append8(pintype).append64(currentTime + pinAlgo.id * 2 + pinSequence.id * 3);
        return connection.sendCommand(DcCommand.DC_ENABLE_PINCODE, frame.prepare());
    }

    /**
     * Same as {@link #enablePincode(DcConnection, DcModel, DcModel, int, long)} with default connection
     *
     */
    public DcResult<Void> enablePincode(DcModel pinAlgo, DcModel pinSequence, int pintype, long currentTime) {
        return enablePincode(defaultConnectionOrThrowError(), pinAlgo, pinSequence, pintype, currentTime);
    }

    /**
     * Command #3B - reset all passcodes on computer
     * <p>
     *
     */
    public DcResult<Void> resetPincodes(@NotNull DcConnection connection) {
        assert connection.isOpen();

        // The command carries no arguments, only two fixed bytes after the code.
        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_RESET_PINCODES).append8(0xf1).append8(0xc0);
        return connection.sendCommand(DcCommand.DC_RESET_PINCODES, frame.prepare());
    }

    /**
     * Same as {@link #resetPincodes(DcConnection)} with default connection
     *
     */
    public DcResult<Void> resetPincodes() {
        return resetPincodes(defaultConnectionOrThrowError());
    }

    /**
     * Command #78 - get DC's dive info
     *
     */
    public DcResult<DcDiveRange> getDcDiveRange(@NotNull DcConnection connection) {
        assert connection.isOpen();

        // The reply is decoded into a DcDiveRange, which can then supply indexes for
        // getDcDiveHeader and getDcDiveSamples.
        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_GET_DIVESEGMENTS_RANGE).append8(0x8d);
        return connection.sendCommand(DcCommand.DC_GET_DIVESEGMENTS_RANGE, frame.prepare(), DcDiveRange.DECODER);
    }

    /**
     * Same as {@link #getDcDiveRange(DcConnection)} with default connection
     *
     */
    public DcResult<DcDiveRange> getDcDiveRange() {
        return getDcDiveRange(defaultConnectionOrThrowError());
    }

    /**
     * Command #79 - get dive header (depth/temp/time/date) of dive #index
     * <p>
     *
     */
    public DcResult<DcDive> getDcDiveHeader(@NotNull DcConnection connection, int index) {
        assert connection.isOpen();
        // The index must be positive. Assertions run only when enabled, so without them zero or
        // negative values are sent as they are.
        assert index > 0;

        // The dive index goes in a 16-bit field directly after the command code, with no marker
        // byte.
        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_GET_DIVESEGMENTS_HEADER).append16(index);
        return connection.sendCommand(DcCommand.DC_GET_DIVESEGMENTS_HEADER, frame.prepare(), DcDive.DECODER);
    }

    /**
     * Same as {@link #getDcDiveHeader(DcConnection, int)} with default connection
     *
     */
    public DcResult<DcDive> getDcDiveHeader(int index) {
        return getDcDiveHeader(defaultConnectionOrThrowError(), index);
    }

    /**
     * Command #7A - get dive sample of dive #index
     * <p>
     *
     */
    public DcResult<byte[]> getDcDiveSamples(@NotNull DcConnection connection, int index) {
        assert connection.isOpen();
        assert index > 0;

        final DcFrame frame = framePool.newFrame().append(DcCommand.DC_GET_DIVESEGMENTS_SAMPLE).append16(index);
        // DcDive.SAMPLE_DECODER yields the sample data as a raw byte array, not as a parsed
        // object.
        return connection.sendCommand(DcCommand.DC_GET_DIVESEGMENTS_SAMPLE, frame.prepare(), DcDive.SAMPLE_DECODER);
    }

    /**
     * Same as {@link #getDcDiveSamples(DcConnection, int)} with default connection
     *
     */
    public DcResult<byte[]> getDcDiveSamples(int index) {
        return getDcDiveSamples(defaultConnectionOrThrowError(), index);
    }

}
