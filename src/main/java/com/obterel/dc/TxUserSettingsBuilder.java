/*
 * Collects transmitter user settings field by field, checks each against limits that may depend on
 * other fields, and builds a TxUserSettings. Every field is nullable, so a builder can start empty
 * or be seeded from existing settings, and setters store values without checking them. validate
 * and build reject an incomplete or out-of-range state, while forceValidate fills gaps with
 * defaults and clamps every field into range. Limits come from the getMin and getMax methods: the
 * on-period limit follows the LED period, the low threshold follows the high one, and the high
 * threshold follows the LED mode.
 */
package com.obterel.dc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxUserSettingsBuilder {

    private static final Logger Log =
        LoggerFactory.getLogger(TxUserSettingsBuilder.class);

    /**
     * These are fixed bounds; the on-period maximum and both threshold maximums are narrowed
     * further by the getMax methods.
     */
    public static final int LED_INTENSITY_MIN = 0;
    public static final int LED_INTENSITY_MAX = 1500;
    public static final int LED_PERIOD_MIN = 2;
    public static final int LED_PERIOD_MAX = 30;
    public static final int LED_ON_PERIOD_MIN = 1;
    public static final int LED_ON_PERIOD_MAX = 15;
    public static final int HP_PRESSURE_MIN = 0;
    public static final int HP_PRESSURE_MAX = 250;
    public static final int HP_TX_MIN = 5;
    public static final int HP_TX_MAX = 60;

    @Nullable
    private TxLedMode ledMode;
    @Nullable
    private Integer ledIntensity; // <= LED_INTENSITY_MAX
    @Nullable
    private Integer ledPeriod;
    @Nullable
    private Integer ledOnPeriod;
    @Nullable
    private Integer hpLowThreshold;
    @Nullable
    private Integer hpHighThreshold;
    @Nullable
    private Integer hpTxPeriod;


    public TxUserSettingsBuilder(@Nullable TxLedMode ledMode,
                                 @Nullable Integer ledIntensity,
                                 @Nullable Integer ledPeriod,
                                 @Nullable Integer ledOnPeriod,
                                 @Nullable Integer hpLowThreshold,
                                 @Nullable Integer hpHighThreshold,
                                 @Nullable Integer hpTxPeriod
    ) {
        this.ledMode = ledMode;
        this.ledIntensity = ledIntensity;
        this.ledPeriod = ledPeriod;
        this.ledOnPeriod = ledOnPeriod;
        this.hpLowThreshold = hpLowThreshold;
        this.hpHighThreshold = hpHighThreshold;
        this.hpTxPeriod = hpTxPeriod;
    }

    /**
     * Copies each setting, so the new builder passes validate only if the source values fall
     * within the limits.
     */
    public TxUserSettingsBuilder(@NotNull TxUserSettings settings) {
        this(
            settings.ledMode,
            settings.ledIntensity,
            settings.ledPeriod,
            settings.ledOnPeriod,
            settings.hpLowThreshold,
            settings.hpHighThreshold,
            settings.hpTxPeriod);
    }

    /**
     * Setters return this for chaining and accept null, which clears the field and makes validate
     * fail until it is set again or forceValidate runs. Changing ledMode can invalidate a stored
     * high threshold: 200 passes under ALWAYS_ON but exceeds the 150 cap under MULTI_FLASH.
     */
    public @NotNull TxUserSettingsBuilder setLedMode(@Nullable TxLedMode ledMode) {
        this.ledMode = ledMode;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setLedIntensity(@Nullable Integer ledIntensity) {
        this.ledIntensity = ledIntensity;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setLedPeriod(@Nullable Integer ledPeriod) {
        this.ledPeriod = ledPeriod;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setLedOnPeriod(@Nullable Integer ledOnPeriod) {
        this.ledOnPeriod = ledOnPeriod;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setHpLowThreshold(@Nullable Integer hpLowThreshold) {
        this.hpLowThreshold = hpLowThreshold;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setHpHighThreshold(@Nullable Integer hpHighThreshold) {
        this.hpHighThreshold = hpHighThreshold;
        return this;
    }

    public @NotNull TxUserSettingsBuilder setTxPeriod(@Nullable Integer hpTxPeriod) {
        this.hpTxPeriod = hpTxPeriod;
        return this;
    }

    /**
     * Defaults for unset fields are MULTI_FLASH, intensity 1500, period 4, on-period 1, high
     * threshold 100, low threshold 50 and transmit period 5. Each clamp has the form max(min,
     * min(value, max)), and every maximum it meets is at least its minimum, so validate always
     * holds afterwards. For example, a period of at least 2 gives an on-period maximum of at least
     * 1, and a high threshold of at least 1 gives a low maximum of at least 0.
     */
    public @NotNull TxUserSettingsBuilder forceValidate() {
        if (null == ledMode) {
            ledMode = TxLedMode.MULTI_FLASH;
        }
        if (null == ledIntensity) {
            ledIntensity = LED_INTENSITY_MAX;
        }
        if (null == ledPeriod) {
            ledPeriod = LED_PERIOD_MIN + 2;
        }
        if (null == ledOnPeriod) {
            ledOnPeriod = LED_ON_PERIOD_MIN;
        }
        if (null == hpHighThreshold) {
            hpHighThreshold = HP_PRESSURE_MAX - 150;
        }
        if (null == hpLowThreshold) {
            hpLowThreshold = 50;
        }
        if (null == hpTxPeriod) {
            hpTxPeriod = HP_TX_MIN;
        }
        // The order of the clamps matters. ledPeriod is clamped before ledOnPeriod, and
        // hpHighThreshold before hpLowThreshold, because each later maximum reads the earlier
        // value. For example, period 2 caps on-period at 1, and high threshold 1 gives a
        // low-threshold maximum of 0.
        ledIntensity = Math.max(getMinLedIntensity(), Math.min(ledIntensity, getMaxLedIntensity())); // up to 1500
        ledPeriod = Math.max(getMinLedPeriod(), Math.min(ledPeriod, getMaxLedPeriod())); // up to 30
        ledOnPeriod = Math.max(getMinLedOnPeriod(), Math.min(ledOnPeriod, getMaxLedOnPeriod())); // up to ledPeriod/2
        hpHighThreshold = Math.max(getMinHpHighThreshold(), Math.min(hpHighThreshold, getMaxHpHighThreshold()));  // up to 150 in multi flash mode, else 250
        hpLowThreshold = Math.max(getMinHpLowThreshold(), Math.min(hpLowThreshold, getMaxHpLowThreshold())); // below hpHighThreshold
        hpTxPeriod = Math.max(getMinHpTxPeriod(), Math.min(hpTxPeriod, getMaxHpTxPeriod()));
        return this;
    }

    /**
     * Only checks presence, since any constant is a valid mode.
     */
    public boolean validateLedMode() {
        return null != ledMode;
    }

    public boolean validateLedIntensity() {
        return null != ledIntensity
            && getMinLedIntensity() <= ledIntensity
            && ledIntensity <= getMaxLedIntensity();
    }

    public boolean validateLedPeriod() {
        return null != ledPeriod
            && getMinLedPeriod() <= ledPeriod
            && ledPeriod <= getMaxLedPeriod();
    }

    /**
     * The upper bound reads ledPeriod, so a period of 5 allows on-periods 1 to 2 and a period of 3
     * allows only 1.
     */
    public boolean validateLedOnPeriod() {
        return null != ledOnPeriod
            && getMinLedOnPeriod() <= ledOnPeriod
            && ledOnPeriod <= getMaxLedOnPeriod();
    }

    public boolean validateHpHighThreshold() {
        return null != hpHighThreshold
            && getMinHpHighThreshold() <= hpHighThreshold
            && hpHighThreshold <= getMaxHpHighThreshold();
    }

    /**
     * Must stay strictly below the current high threshold; with a high threshold of 100 the range
     * is 0 to 99.
     */
    public boolean validateHpLowThreshold() {
        return null != hpLowThreshold
            && getMinHpLowThreshold() <= hpLowThreshold
            && hpLowThreshold <= getMaxHpLowThreshold();
    }

    public boolean validateHpTxPeriod() {
        return null != hpTxPeriod
            && getMinHpTxPeriod() <= hpTxPeriod
            && hpTxPeriod <= getMaxHpTxPeriod();
    }

    /**
     * Short-circuits in field order and returns false at the first failing check.
     */
    public boolean validate() {
        return validateLedMode()
            && validateLedIntensity()
            && validateLedPeriod()
            && validateLedOnPeriod()
            && validateHpHighThreshold()
            && validateHpLowThreshold()
            && validateHpTxPeriod();
    }

    /**
     * Throws IllegalStateException rather than clamping; call forceValidate first to accept any
     * state. The asserts restate what validate has already proved and run only when assertions are
     * enabled.
     */
    public @NotNull TxUserSettings build() {
        if (!this.validate()) {
            throw new IllegalStateException("Invalid state of TxUserSettingsBuilder");
        }
        assert (null != ledMode);
        assert (null != ledIntensity);
        assert (null != ledPeriod);
        assert (null != ledOnPeriod);
        assert (null != hpLowThreshold);
        assert (null != hpHighThreshold);
        assert (null != hpTxPeriod);
        return new TxUserSettings(ledMode, ledIntensity, ledPeriod, ledOnPeriod,
            hpLowThreshold, hpHighThreshold, hpTxPeriod);
    }

    public int getMinLedIntensity() {
        return LED_INTENSITY_MIN;
    }

    public int getMaxLedIntensity() {
        return LED_INTENSITY_MAX;
    }

    public int getMinLedPeriod() {
        return LED_PERIOD_MIN;
    }

    public int getMaxLedPeriod() {
        return LED_PERIOD_MAX;
    }

    public int getMinLedOnPeriod() {
        return LED_ON_PERIOD_MIN;
    }

    /**
     * Integer division halves the period, rounding down; with no period set yet, the fixed maximum
     * of 15 applies.
     */
    public int getMaxLedOnPeriod() {
        return null == ledPeriod
            ? LED_ON_PERIOD_MAX
            : ledPeriod / 2;
    }

    public int getMinHpLowThreshold() {
        return HP_PRESSURE_MIN;
    }

    /**
     * With no high threshold set yet, the low maximum is 249, one below the pressure maximum.
     */
    public int getMaxHpLowThreshold() {
        return null == hpHighThreshold
            ? HP_PRESSURE_MAX - 1
            : hpHighThreshold - 1;
    }

    public int getMinHpHighThreshold() {
        // Leaves room for a low threshold below it.
        return HP_PRESSURE_MIN + 1;
    }

    public int getMaxHpHighThreshold() {
        // MULTI_FLASH caps the high threshold at 150; a null or any other mode allows 250.
        return ledMode == TxLedMode.MULTI_FLASH
            ? HP_PRESSURE_MAX - 100
            : HP_PRESSURE_MAX;
    }

    public int getMinHpTxPeriod() {
        return HP_TX_MIN;
    }

    public int getMaxHpTxPeriod() {
        return HP_TX_MAX;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The builder is mutable and this hash changes with every setter, so it must not be
        // mutated while held as a key in a hash-based collection.
        result = 31 * result + Objects.hashCode(ledMode);
        result = 31 * result + Objects.hashCode(ledIntensity);
        result = 31 * result + Objects.hashCode(ledPeriod);
        result = 31 * result + Objects.hashCode(ledOnPeriod);
        result = 31 * result + Objects.hashCode(hpLowThreshold);
        result = 31 * result + Objects.hashCode(hpHighThreshold);
        result = 31 * result + Objects.hashCode(hpTxPeriod);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares all seven fields null-safely, so two empty builders are equal.
        return this == obj
            || obj instanceof TxUserSettingsBuilder
            && Objects.equals(this.ledMode, ((TxUserSettingsBuilder) obj).ledMode)
            && Objects.equals(this.ledIntensity, ((TxUserSettingsBuilder) obj).ledIntensity)
            && Objects.equals(this.ledPeriod, ((TxUserSettingsBuilder) obj).ledPeriod)
            && Objects.equals(this.ledOnPeriod, ((TxUserSettingsBuilder) obj).ledOnPeriod)
            && Objects.equals(this.hpLowThreshold, ((TxUserSettingsBuilder) obj).hpLowThreshold)
            && Objects.equals(this.hpHighThreshold, ((TxUserSettingsBuilder) obj).hpHighThreshold)
            && Objects.equals(this.hpTxPeriod, ((TxUserSettingsBuilder) obj).hpTxPeriod);
    }

    @Override
    public String toString() {
        // Unset fields print as null, and a set mode prints its translated name through
        // DcToolContext.
        return String.format("%s (%s) %s/%ss %s/%sbar tx(%ss)",
            String.valueOf(ledMode),
            String.valueOf(ledIntensity),
            String.valueOf(ledOnPeriod), String.valueOf(ledPeriod),
            String.valueOf(hpLowThreshold), String.valueOf(hpHighThreshold),
            String.valueOf(hpTxPeriod));
    }
}
