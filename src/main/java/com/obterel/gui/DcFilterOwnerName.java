package com.obterel.gui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Restricts input to upper case letters, digits and dots, converting lower case letters
 * and truncating to the maximum length.
 */
class DcFilterOwnerName implements UnaryOperator<TextFormatter.Change> {
    private final int maxLength;
    private final StringBuilder builder;

    private static void updateChange(@NotNull TextFormatter.Change change, @NotNull String text, int caret) {
        change.setText(text);
        change.selectRange(caret, caret);
    }

    DcFilterOwnerName(int maxLength) {
        this.maxLength = maxLength;
        this.builder = new StringBuilder(maxLength);
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        // Deletions pass through untouched; only added or replaced text is filtered and limited.
        if (change.isAdded() || change.isReplaced()) {
            String text = change.getText();
            // The slow path runs only when the text holds something other than upper case letters,
            // digits and dots; "ab.1" becomes "AB.1".
            if (!text.matches("[A-Z0-9.]*")) {
                char c;
                builder.setLength(0);
                for (int i = 0; i < text.length(); ++i) {
                    c = text.charAt(i);
                    // Only printable ascii is kept
                    if (c < 0x20 || c > 0x7e) {
                        continue;
                    }
                    if (Character.isDigit(c) || Character.isUpperCase(c) || c == '.') {
                        builder.append(c);
                    } else if (Character.isLowerCase(c)) {
                        builder.append(Character.toUpperCase(c));
                    }
                }
                text = builder.toString();
                if (text.isEmpty()) {
                    // Returning null rejects the whole change, so the field stays as it was.
                    return null;
                }
                // The caret ends after the inserted text, e.g. inserting "AB" at position 3 gives
                // caret 5.
                int caret = (change.isReplaced() ? change.getRangeStart() : change.getRangeEnd()) + text.length();
                updateChange(change, text, caret);
            }
            // With maxLength 8, inserting "ABCDE" into 6 characters keeps only "AB", wherever the caret is.
            if (change.isAdded() && change.getControlNewText().length() > maxLength) {
                int maxFillable = maxLength - (change.getControlText().length() - (change.getRangeEnd() - change.getRangeStart()));
                if (maxFillable < text.length()) {
                    // We can insert a part of string
                    updateChange(change, text.substring(0, maxFillable), change.getRangeStart() + maxFillable);
                } else {
                    // Nothing more can be inserted
                    updateChange(change, "", change.getRangeStart());
                }
            }
        }
        return change;
    }
}
