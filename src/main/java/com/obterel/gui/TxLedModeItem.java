/*
 * Wraps each TxLedMode as a list item that shows the mode's name translated with the tool's
 * localised text bundle. listAll builds one item per enum constant, in declaration order, and
 * newInstance wraps a single mode. Equality and hash both use the mode's id, so an item made by
 * newInstance matches its entry in the list from listAll.
 */
package com.obterel.gui;

import com.obterel.dc.TxLedMode;
import com.obterel.tasks.DcToolContext;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.jetbrains.annotations.NotNull;

public class TxLedModeItem {
    public static ObservableList<TxLedModeItem> listAll() {
        var bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        var list = FXCollections.<TxLedModeItem>observableArrayList();
        for (TxLedMode mode : TxLedMode.values()) {
            list.add(new TxLedModeItem(mode, bundle));
        }
        return list;
    }

    static TxLedModeItem newInstance(@NotNull TxLedMode ledMode) {
        return new TxLedModeItem(ledMode, DcToolContext.getInstance().getLocalisedTextBundle());
    }

    @NotNull private final TxLedMode mode;
    private final String text;

    private TxLedModeItem(@NotNull TxLedMode ledMode, @NotNull ResourceBundle bundle) {
        this.mode = ledMode;
        // The translated text is resolved once, here, so a later change of bundle does not relabel
        // items that already exist.
        this.text = ledMode.getTranslatedName(bundle);
    }

    @NotNull TxLedMode getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(mode.id);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof TxLedModeItem) && (this.mode.id == ((TxLedModeItem) object).mode.id);
    }

    @Override
    public String toString() {
        return text;
    }
}
