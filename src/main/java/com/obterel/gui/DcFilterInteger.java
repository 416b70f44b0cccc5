package com.obterel.gui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Restricts input to the decimal digits 0-9. It keeps no state, so one instance may serve several fields.
 */
class DcFilterInteger implements UnaryOperator<TextFormatter.Change> {

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        // Deletions pass through untouched; only added or replaced text is filtered.
        if (change.isAdded() || change.isReplaced()) {
            String text = change.getText();
            // Text made only of digits, including an empty string, passes unchanged with its caret
            // untouched.
            if (!text.matches("[0-9]*")) {
                text = text.replaceAll("[^0-9]", "");
                if (text.isEmpty()) {
                    // Returning null rejects the whole change, so the field stays as it was.
                    return null;
                }
                // The caret lands after the digits kept, e.g. pasting "1a2" at 5 leaves it at 7.
                int caret = change.getRangeStart() + text.length();
                change.setText(text);
                change.selectRange(caret, caret);
            }
        }
        return change;
    }
}
