/*
 * Enumerates the transmitter LED modes. Each constant pairs the numeric id read from device frames
 * with a resource key for its display name, and a static lookup table maps ids back to constants.
 */
package com.obterel.dc;

import com.obterel.tasks.DcToolContext;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum TxLedMode {
    OFF(0, "tx_led_mode_off"),
    ALWAYS_ON(1, "tx_led_mode_always_on"),
    SINGLE_FLASH(2, "tx_led_mode_single_flash"),
    MULTI_FLASH(3, "tx_led_mode_multi_flash");

    public final int id;
    public final String key;

    private TxLedMode(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getTranslatedName(@NotNull ResourceBundle resources) {
        return resources.getString(key);
    }

    @Override
    public String toString() {
        // Depends on DcToolContext holding a localised bundle that contains this constant's key.
        return getTranslatedName(DcToolContext.getInstance().getLocalisedTextBundle());
    }

    private static final HashMap<Integer, TxLedMode> map = new HashMap<>();

    static {
        for (TxLedMode mode : TxLedMode.values())
            map.put(mode.id, mode);
    }

    /**
     * Returns null for any id outside 0 to 3, whereas parseOrFail throws instead.
     */
    @Nullable
    public static TxLedMode parse(int id) {
        return map.get(id);
    }

    @NotNull
    public static TxLedMode parseOrFail(int id) {
        TxLedMode mode = map.get(id);
        if (null != mode)
            return mode;
        throw new IllegalArgumentException("Invalid LED mode ID: " + id);
    }
}
