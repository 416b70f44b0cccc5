package com.obterel.gui;

import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Restricts input to an activation token: upper case letters, digits and dashes, converting lower case
 * letters and truncating to the token length.
 */
class DcFilterActivationToken implements UnaryOperator<TextFormatter.Change> {
    /**
     * Four groups of four characters joined by dashes.
     */
    private static final int TOKEN_LENGTH = 19;

    /**
     * A format check only: the upgrade service decides whether the token is valid.
     */
    static boolean validateToken(String token) {
        // Four groups of four upper case letters or digits, e.g. AB12-CD34-EF56-GH78; lower case
        // does not match.
        return token != null && token.matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}");
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        // Deletions pass through untouched; only added or replaced text is filtered and limited.
        if (change.isAdded() || change.isReplaced()) {
            String text = change.getText().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9-]", "");
            // The room left is the limit minus the text that stays: with 19 characters and 4
            // selected, 4 may be typed.
            int room = TOKEN_LENGTH - (change.getControlText().length() - (change.getRangeEnd() - change.getRangeStart()));
            if (text.length() > room) {
                // Math.max keeps substring from failing when the room would be negative.
                text = text.substring(0, Math.max(room, 0));
            }
            // An empty replacement still goes through, so the selected text is deleted.
            if (text.isEmpty() && !change.isReplaced()) {
                // Returning null rejects the whole change, so the field stays as it was.
                return null;
            }
            int caret = change.getRangeStart() + text.length();
            change.setText(text);
            change.selectRange(caret, caret);
        }
        return change;
    }
}
