/*
 * Runs each text filter inside a real TextField with a TextFormatter, so each case checks the text
 * left in the field after every edit has passed through the filter. type() builds a new field for
 * each call and feeds it one character at a time. The LED cases all start from one loaded settings
 * value that passes validate() and change a single value each, so every false result comes from
 * that one change.
 */
package com.obterel.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.Fx;
import com.obterel.dc.TxLedMode;
import com.obterel.dc.TxUserSettings;
import com.obterel.dc.TxUserSettingsBuilder;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The input rules the settings tabs rest on: the text filters as the tabs install them, typed into a field key by
 * key, and the LED tab's range checks.
 */
class FiltersTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        Fx.start();
    }

    /** Types the text key by key into a field that has the filter, as the tab controllers set it. */
    private static String type(UnaryOperator<TextFormatter.Change> filter, String keys) throws Exception {
        // The field is new on each call, so no text carries over between cases. replaceSelection
        // inserts at the caret, which stays at the end, so each key is appended as typing would
        // append it.
        return Fx.onFx(() -> {
            TextField field = new TextField();
            field.setTextFormatter(new TextFormatter<>(filter));
            for (char c : keys.toCharArray())
                field.replaceSelection(String.valueOf(c));
            return field.getText();
        });
    }

    @Test
    void ownerNameIsUpperCasedAndCappedAtTenCharacters() throws Exception {
        // Trace: j,o,h,n,'.',d,o,e are kept and upper-cased, '-' is refused, and d,i bring the
        // text to ten characters. After that v,e,r,9,9,! are refused because the field is full.
        assertEquals("JOHN.DOEDI", type(new DcFilterOwnerName(10), "john.doe-diver99!"));
    }

    @Test
    void ownerNameTypedBeforeExistingTextKeepsWhatFits() throws Exception {
        // The field already holds nine characters, so only one of the two inserted at the front
        // fits: "X" is kept, "y" is dropped and the existing text stays whole.
        assertEquals("XABCDEFGHI", Fx.onFx(() -> {
            TextField field = new TextField("ABCDEFGHI");
            field.setTextFormatter(new TextFormatter<>(new DcFilterOwnerName(10)));
            field.positionCaret(0);
            field.replaceSelection("xy");
            return field.getText();
        }));
    }

    @Test
    void integerFieldsTakeDigitsOnly() throws Exception {
        // Letters, both signs and the space are refused, so a negative number cannot be typed.
        assertEquals("123", type(new DcFilterInteger(), "1a-2 3+"));
    }

    @Test
    void activationTokenIsUpperCasedCappedAndCheckedForItsForm() throws Exception {
        // Nineteen characters fit, four groups of four and three hyphens, so the trailing x is
        // refused.
        String token = type(new DcFilterActivationToken(), "abcd-1234-efgh-5678x");
        assertEquals("ABCD-1234-EFGH-5678", token);
        assertTrue(DcFilterActivationToken.validateToken(token));
        assertFalse(DcFilterActivationToken.validateToken(type(new DcFilterActivationToken(), "abcd1234efgh5678xyz")));
        // Same characters and length as a valid token with the last hyphen moved, so validateToken
        // checks where the hyphens sit, not only how many there are.
        assertFalse(DcFilterActivationToken.validateToken("ABCD-1234-EFGH5-678"));
    }

    @Test
    void ledSettingsOutOfRangeAreInvalid() {
        // These are the same values SettingsTasksTest reads back as the transmitter's defaults.
        TxUserSettings loaded = new TxUserSettings(TxLedMode.MULTI_FLASH, 1500, 4, 1, 50, 100, 5);
        assertTrue(new TxUserSettingsBuilder(loaded).validate());
        assertFalse(new TxUserSettingsBuilder(loaded).setLedIntensity(1501).validateLedIntensity());
        assertFalse(new TxUserSettingsBuilder(loaded).setLedPeriod(31).validateLedPeriod());
        assertFalse(new TxUserSettingsBuilder(loaded).setLedPeriod(10).setLedOnPeriod(6).validateLedOnPeriod());
        assertFalse(new TxUserSettingsBuilder(loaded).setHpHighThreshold(151).validateHpHighThreshold());
        // With SINGLE_FLASH the same 151 passes, so the high threshold's limit depends on the LED
        // mode.
        assertTrue(new TxUserSettingsBuilder(loaded).setLedMode(TxLedMode.SINGLE_FLASH).setHpHighThreshold(151)
                .validateHpHighThreshold());
        // A low threshold equal to the loaded high threshold of 100 is refused.
        assertFalse(new TxUserSettingsBuilder(loaded).setHpLowThreshold(100).validateHpLowThreshold());
        assertFalse(new TxUserSettingsBuilder(loaded).setTxPeriod(4).validateHpTxPeriod());
        assertFalse(new TxUserSettingsBuilder(loaded).setTxPeriod(null).validateHpTxPeriod());
        // build() throws instead of returning settings that hold the out-of-range period 61.
        assertThrows(IllegalStateException.class, () -> new TxUserSettingsBuilder(loaded).setTxPeriod(61).build());
    }
}
