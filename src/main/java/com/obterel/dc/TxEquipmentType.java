/*
 * Decodes the acknowledged reply to the get-equipment-type command into an immutable record of a
 * wireless transmitter's model, version, serial number, battery readings, channel and two dates.
 * The DECODER lambda first checks the command, then parses the model, and builds an instance only
 * when the model's bootloader reports a wireless transmitter. Every other frame yields null.
 * Common identity fields go to DcEquipmentBase, with the language fixed to English.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxEquipmentType extends DcEquipmentBase {

    private static final Logger Log = LoggerFactory.getLogger(TxEquipmentType.class);

    public final int batteryVoltage;
    @NotNull
    public final TxChannel transmitterId;
    public final int batteryPercentage;
    @NotNull
    public final DcDatetime deviceProductionDate;
    @NotNull
    public final DcDatetime batteryInstallationDate;

    /**
     * Payload offsets are fixed. The model is 16 bits at 1, version and serial are 32 bits at 3
     * and 7, and voltage is 16 bits at 15. Channel and percentage are single bytes at 17 and 18,
     * and the two dates are signed 32-bit values at 19 and 23.
     */
    static final DcResult.Decoder<TxEquipmentType> DECODER =
        frame -> {
            if (frame.isAckResponseFor(DcCommand.GET_EQUIPMENT_TYPE)) {
                DcModel model = DcModel.parseOrFail(frame.getPayload16(1));
                if (model.bootloader.isWirelessTx()) {
                    return new TxEquipmentType(model,
                        DcVersion.decode(frame.getPayload32(3)),
                        DcSerialNumber.decode(frame.getPayload32(7)),
                        frame.getPayload16(15),
                        TxChannel.withPayload(frame.getPayload8(17)),
                        frame.getPayload8(18),
                        new DcDatetime(frame.getPayload32s(19)),
                        new DcDatetime(frame.getPayload32s(23)));
                } else {
                    Log.debug("Wireless TX expected, found {} instead", model.toString());
                }
            }
            return null;
        };

    public TxEquipmentType(@NotNull DcModel model,
                           @NotNull DcVersion version,
                           @NotNull DcSerialNumber serialNumber,
                           int batteryVoltage,
                           @NotNull TxChannel ch,
                           int batteryPercentage,
                           @NotNull DcDatetime deviceProductionDate,
                           @NotNull DcDatetime batteryInstallationDate
    ) {
        super(model, version, serialNumber, DcLanguage.English);
        this.batteryVoltage = batteryVoltage;
        this.transmitterId = ch;
        this.batteryPercentage = batteryPercentage;
        this.deviceProductionDate = deviceProductionDate;
        this.batteryInstallationDate = batteryInstallationDate;
    }
}
