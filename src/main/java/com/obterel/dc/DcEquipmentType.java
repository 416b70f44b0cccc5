/*
 * Extends the base device identity with hardware and software option registers and two timestamps,
 * decoded from either the extended or the basic equipment-type reply. The decoder returns null,
 * with an error log, when the model's bootloader is not a dive computer. Otherwise it returns a
 * fully populated instance.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcEquipmentType extends DcEquipmentBase {

    private final static Logger Log = LoggerFactory.getLogger(DcEquipmentType.class);

    public final static DcResult.Decoder<DcEquipmentType> DECODER = (frame) -> {
        // Payload layout: model at offset 1 (16-bit), firmware 3, serial 7, hardware register 11,
        // software register 15, signed production date 19, signed battery date 23, language byte
        // 27.
        if (frame.isAckResponseFor(DcCommand.DC_GET_XTD_EQUIPMENT_TYPE) || frame.isAckResponseFor(DcCommand.GET_EQUIPMENT_TYPE)) {
            DcModel model = DcModel.parseOrFail(frame.getPayload16(1));
            if (!model.bootloader.isDiveComputer()) {
                Log.error("Dive computer expected, found {} instead", model.toString());
                return null;
            }
            DcVersion firmwareVersion = DcVersion.decode(frame.getPayload32(3));
            DcSerialNumber serialNumber = DcSerialNumber.decode(frame.getPayload32(7));
            DcEquipmentHw hardwareOptions = DcEquipmentHw.decode(frame.getPayload32(11));
            DcEquipmentSw softwareOptions = DcEquipmentSw.decode(frame.getPayload32(15));
            DcDatetime deviceProductionDate = new DcDatetime(frame.getPayload32s(19));
            DcDatetime batteryInstallationDate = new DcDatetime(frame.getPayload32s(23));
            // The language byte is read only when the payload is larger than 28 bytes; for
            // example, a 28-byte payload gives English and a 29-byte one decodes byte 27.
            DcLanguage language = (frame.getPayloadSize() > 28)
                ? DcLanguage.parseOrUnknown(frame.getPayload8(27))
                : DcLanguage.English;
            return new DcEquipmentType(model, firmwareVersion, serialNumber, hardwareOptions, softwareOptions, deviceProductionDate, batteryInstallationDate, language);
        }
        else {
            return null;
        }
    };

    @NotNull public final DcEquipmentHw hardwareOptions;
    @NotNull public final DcEquipmentSw softwareOptions;
    @NotNull public final DcDatetime deviceProductionDate;
    @NotNull public final DcDatetime batteryInstallationDate;

    public DcEquipmentType(@NotNull DcModel model, @NotNull DcVersion firmwareVersion, @NotNull DcSerialNumber serialNumber, @NotNull DcEquipmentHw hardwareOptions, @NotNull DcEquipmentSw softwareOptions, @NotNull DcDatetime deviceProductionDate, @NotNull DcDatetime batteryInstallationDate, @NotNull DcLanguage language) {
        super(model, firmwareVersion, serialNumber, language);
        this.hardwareOptions = hardwareOptions;
        this.softwareOptions = softwareOptions;
        this.deviceProductionDate = deviceProductionDate;
        this.batteryInstallationDate = batteryInstallationDate;
    }

}
