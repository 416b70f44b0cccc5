/*
 * Holds the hardware data a dive computer sends in reply to DC_GET_HW_DATA, decoded by DECODER
 * from fixed payload offsets into immutable fields. DECODER returns null for any other frame, and
 * also for a model whose bootloader does not report a dive computer. An unknown model id throws
 * instead.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcHardwareData {
    private static final Logger Log = LoggerFactory.getLogger(DcHardwareData.class);

    /**
     * {@link DcResult} decoder.
     */
    public static final DcResult.Decoder<DcHardwareData> DECODER = frame -> {
        // Only an ack response to DC_GET_HW_DATA is decoded; every other frame falls through to
        // null.
        if (frame.isAckResponseFor(DcCommand.DC_GET_HW_DATA)) {
            // The offsets step by 4 after each 32 read, by 2 after each 16 read and by 1 after
            // each 8 read (1, 5, 7, 11, 15, ... 46, 48, 49), with no gaps. Inserting or widening a
            // field therefore shifts every later offset.
            final DcSerialNumber serialNumber = DcSerialNumber.decode(frame.getPayload32(1));
            // parseOrFail throws DcModelException for an unknown id, and it is not caught here, so
            // it propagates out of the decoder instead of producing null.
            final DcModel model = DcModel.parseOrFail(frame.getPayload16(5));
            // The firmware, equipment and battery fields are read only for a dive computer model;
            // any other model is logged and yields null.
            if (model.bootloader.isDiveComputer()) {
                final DcVersion firmwareVersion = DcVersion.decode(frame.getPayload32(7));
                final DcEquipmentHw hw = DcEquipmentHw.decode(frame.getPayload32(11));
                final DcEquipmentSw sw = DcEquipmentSw.decode(frame.getPayload32(15));
                // Arguments are positional and must follow the constructor's parameter order. Many
                // adjacent parameters are int, so a swapped pair would still compile and silently
                // mix up the values.
                return new DcHardwareData(
                        model,
                        firmwareVersion,
                        serialNumber,
                        hw,
                        sw,
                        new DcDatetime(frame.getPayload32s(19)),
                        new DcDatetime(frame.getPayload32s(23)),
                        frame.getPayload32(27),
                        frame.getPayload32s(31),
                        frame.getPayload8(35),
                        frame.getPayload16s(36),
                        frame.getPayload32s(38),
                        frame.getPayload32s(42),
                        frame.getPayload16s(46),
                        frame.getPayload8s(48),
                        frame.getPayload8(49)
                );
            } else {
                Log.error("Dive computer expected, found {} instead", model.toString());
            }
        }
        // Reached both for frames that are not the expected ack and for models that are not dive
        // computers.
        return null;
    };

    @NotNull
    public final DcModel model;
    @NotNull
    public final DcVersion firmwareVersion;
    @NotNull
    public final DcSerialNumber serialNumber;
    @NotNull
    public final DcEquipmentHw hardwareOptions;
    @NotNull
    public final DcEquipmentSw softwareOptions;
    @NotNull
    public final DcDatetime deviceProductionDate;
    @NotNull
    public final DcDatetime batteryInstallationDate;
    /**
     * Battery type (bit-flags):
     * <ul>
     * <li>0b000: Alkaline</li>
     * <li>0b001: CR2477N</li>
     * <li>0b010: NiMh 2.2A</li>
     * <li>0b011: CR2450</li>
     * <li>0b100: Rechargeable NiMh AA</li>
     * <li>0b101: External</li>
     * <li>0b110: Lithium Ion</li>
     * <li>0b111: Rechargeable Alkaline AA</li>
     * </ul>
     */
    public final long batteryType;
    public final int batteryEnergy;
    public final int batteryPercentage;
    public final int batteryVoltage;
    public final int deviceCurrent;
    /**
     * Maximum system operating temperature achieved (Celsius degrees with sign).
     */
    public final int deviceMaxTemp; // System operating max temperature achieved (Celsius degrees with sign)
    /**
     * HW calibration parameter required for compass calibration.
     */
    public final int rSenseCalValue;
    public final int txCalibration;
    public final int pincodeRetry;


    /**
     * Stores each value exactly as given, with no range or null checks, so all validation happens
     * in DECODER or in the caller.
     */
    public DcHardwareData(@NotNull DcModel model, @NotNull DcVersion firmwareVersion, @NotNull DcSerialNumber serialNumber, @NotNull DcEquipmentHw hardwareOptions, @NotNull DcEquipmentSw softwareOptions, @NotNull DcDatetime deviceProductionDate, @NotNull DcDatetime batteryInstallationDate, long batteryType, int batteryEnergy, int batteryPercentage, int batteryVoltage, int deviceCurrent, int deviceMaxTemp, int rSenseCalValue, int txCalibration, int pincodeRetry) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.hardwareOptions = hardwareOptions;
        this.softwareOptions = softwareOptions;
        this.deviceProductionDate = deviceProductionDate;
        this.batteryInstallationDate = batteryInstallationDate;
        this.batteryType = batteryType;
        this.batteryEnergy = batteryEnergy;
        this.batteryPercentage = batteryPercentage;
        this.batteryVoltage = batteryVoltage;
        this.deviceCurrent = deviceCurrent;
        this.deviceMaxTemp = deviceMaxTemp;
        this.rSenseCalValue = rSenseCalValue;
        this.txCalibration = txCalibration;
        this.pincodeRetry = pincodeRetry;
    }
}
