package com.obterel.eventbus;

import com.obterel.dc.DcEquipmentBase;

import org.jetbrains.annotations.Nullable;

/**
 * Fired when the selected equipment or its additional info changes.
 */
public class DeviceChangedEvent {

    /**
     * Additional info about the current device, may be null
     */
    @Nullable
    public final DcEquipmentBase info;

    /**
     * Leaves info null, for a change where no additional info is available.
     */
    public DeviceChangedEvent() {
        this.info = null;
    }

    public DeviceChangedEvent(DcEquipmentBase info) {
        this.info = info;
    }
}
