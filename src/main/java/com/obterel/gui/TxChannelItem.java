/*
 * Wraps a transmitter channel number as a list item whose display text is its decimal form.
 * Equality and hashing use only the number, so an item from newInstance matches the same channel
 * in the list from listAll.
 */
package com.obterel.gui;

import com.obterel.dc.TxChannel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.jetbrains.annotations.NotNull;

public class TxChannelItem {
    public static ObservableList<TxChannelItem> listAll() {
        var list = FXCollections.<TxChannelItem>observableArrayList();
        // The loop runs from 1 to 0x1F, giving 31 items; channel 0 is never offered.
        for (int i=1; i < 0x20; i++) {
            list.add(new TxChannelItem(i));
        }
        return list;
    }

    static TxChannelItem newInstance(@NotNull TxChannel channel) {
        return new TxChannelItem(channel.getChannel());
    }

    private final int id;
    private final String text;

    private TxChannelItem(int channel) {
        this.id = channel;
        this.text = String.valueOf(channel);
    }

    int getChannel() {
        return id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof TxChannelItem) && (this.id == ((TxChannelItem) object).id);
    }

    @Override
    public String toString() {
        return text;
    }
}
