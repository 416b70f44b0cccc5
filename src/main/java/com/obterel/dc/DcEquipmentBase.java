/*
 * Carries the base identity of a connected device (model, firmware version, serial number,
 * language) and picks the right subtype to decode a reply frame into. DECODER dispatches on which
 * command the frame acknowledges and delegates to the DcEquipmentType, TxEquipmentType or
 * TxHardwareData decoders. A plain base instance is built only for a basic equipment-type reply
 * whose model's bootloader is neither a dive computer nor a wireless transmitter.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public class DcEquipmentBase {

    static final DcResult.Decoder<DcEquipmentBase> DECODER = (frame) -> {
        if (frame.isAckResponseFor(DcCommand.DC_GET_XTD_EQUIPMENT_TYPE)) {
            return DcEquipmentType.DECODER.decode(frame);
        }
        else if (frame.isAckResponseFor(DcCommand.GET_EQUIPMENT_TYPE)) {
            // The model id at payload offset 1 decides which decoder handles the basic reply.
            DcModel model = DcModel.parseOrFail(frame.getPayload16(1));
            if (model.bootloader.isDiveComputer()) {
                return DcEquipmentType.DECODER.decode(frame);
            }
            else if (model.bootloader.isWirelessTx()) {
                return TxEquipmentType.DECODER.decode(frame);
            }
            // Fallback layout: 32-bit firmware version at offset 3 and serial number at offset 7,
            // with language fixed to English.
            DcVersion firmwareVersion = DcVersion.decode(frame.getPayload32(3));
            DcSerialNumber serialNumber = DcSerialNumber.decode(frame.getPayload32(7));
            return new DcEquipmentBase(model, firmwareVersion, serialNumber, DcLanguage.English);
        }
        else if (frame.isAckResponseFor(DcCommand.TX_GET_HW_DATA)) {
            return TxHardwareData.DECODER.decode(frame);
        }
        else {
            // Any other frame yields null.
            return null;
        }
    };

    @NotNull public final DcModel model;
    @NotNull public final DcVersion firmwareVersion;
    @NotNull public final DcSerialNumber serialNumber;
    @NotNull public final DcLanguage language;

    public DcEquipmentBase(@NotNull DcModel model, @NotNull DcVersion firmwareVersion, @NotNull DcSerialNumber serialNumber, @NotNull DcLanguage language) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.language = language;
    }

}
