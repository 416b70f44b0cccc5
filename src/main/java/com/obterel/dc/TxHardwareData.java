/*
 * Decodes the acknowledged reply to the transmitter hardware-data command into a TxEquipmentType
 * extended with battery type, high-pressure calibration values, battery energy, current, a maximum
 * temperature and an rSense calibration value. The DECODER reads the serial number and model first
 * and builds the object only for a wireless-transmitter model. Otherwise it returns null, logging
 * an error when the model is wrong. The inherited fields come from this frame's own layout, not
 * from the get-equipment-type reply, and pass through the parent constructor unchanged.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxHardwareData extends TxEquipmentType {
    private static final Logger Log = LoggerFactory.getLogger(TxHardwareData.class);

    @NotNull
    public final TxBatteryType batteryType;
    public final int hpCalibrationValueHigh;
    public final int hpCalibrationValueLow;
    public final int hpCalibrationPressureHigh;
    public final int hpCalibrationPressureLow;
    public final int batteryEnergy;
    public final int current;
    public final int maxTemperature;
    public final int rSenseCalibrationValue;


    /**
     * The constructor arguments do not follow payload order: voltage sits at 41, channel at 35 and
     * percentage at 40, and the signed 32-bit energy at 36 lies between them. Calibration values
     * are signed 16 bits at 27 and 29, and calibration pressures are unsigned 16 bits at 31 and
     * 33.
     */
    static final DcResult.Decoder<TxHardwareData> DECODER =
        frame -> {
            if (frame.isAckResponseFor(DcCommand.TX_GET_HW_DATA)) {
                DcSerialNumber serialNumber = DcSerialNumber.decode(frame.getPayload32(1));
                // Model parsing here goes through DcModel.parseTxOrFail, not the parseOrFail used
                // for the equipment-type reply.
                DcModel model = DcModel.parseTxOrFail(frame.getPayload16(5));
                if (model.bootloader.isWirelessTx()) {
                    return new TxHardwareData(model,
                        DcVersion.decode(frame.getPayload32(7)),
                        serialNumber,
                        frame.getPayload16(41),
                        TxChannel.withPayload(frame.getPayload8(35)),
                        frame.getPayload8(40),
                        new DcDatetime(frame.getPayload32s(15)),
                        new DcDatetime(frame.getPayload32s(19)),
                        TxBatteryType.parseOrFail(frame.getPayload32(23)),
                        frame.getPayload16s(27),
                        frame.getPayload16s(29),
                        frame.getPayload16(31),
                        frame.getPayload16(33),
                        frame.getPayload32s(36),
                        frame.getPayload32s(43),
                        frame.getPayload32s(47),
                        frame.getPayload16s(51));
                } else {
                    Log.error("Wireless TX expected, found {} instead", model.toString());
                }
            }
            return null;
        };

    public TxHardwareData(@NotNull DcModel model,
                          @NotNull DcVersion version,
                          @NotNull DcSerialNumber serialNumber,
                          int batteryVoltage,
                          @NotNull TxChannel ch,
                          int batteryPercentage,
                          @NotNull DcDatetime deviceProductionDate,
                          @NotNull DcDatetime batteryInstallationDate,
                          @NotNull TxBatteryType batteryType,
                          int hpCalibrationValueHigh,
                          int hpCalibrationValueLow,
                          int hpCalibrationPressureHigh,
                          int hpCalibrationPressureLow,
                          int batteryEnergy,
                          int current,
                          int maxTemperature,
                          int rSenseCalibrationValue
    ) {
        // The parent constructor stores the shared fields and fixes the language to English, so
        // only the hardware-specific fields are set below.
        super(model,
            version,
            serialNumber,
            batteryVoltage,
            ch,
            batteryPercentage,
            deviceProductionDate,
            batteryInstallationDate);
        this.batteryType = batteryType;
        this.hpCalibrationValueHigh = hpCalibrationValueHigh;
        this.hpCalibrationValueLow = hpCalibrationValueLow;
        this.hpCalibrationPressureHigh = hpCalibrationPressureHigh;
        this.hpCalibrationPressureLow = hpCalibrationPressureLow;
        this.batteryEnergy = batteryEnergy;
        this.current = current;
        this.maxTemperature = maxTemperature;
        this.rSenseCalibrationValue = rSenseCalibrationValue;
    }
}
