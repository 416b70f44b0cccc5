/*
 * A tab built from a layout, carrying an observable title and description and a reference to the
 * factory that created it. getFactory returns that factory, so it can decide again whether the tab
 * belongs in a group.
 */
package com.obterel.gui;

import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import net.dalvavex.lib.javafx.SmartTab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DcSmartTab extends SmartTab {
    private final DcSmartTabFactory factory;
    private final StringProperty title;
    private final StringProperty description;

    DcSmartTab(
            @NotNull DcSmartTabFactory factory,
            @NotNull String layoutPath,
            @NotNull String title,
            @NotNull String description,
            @Nullable ResourceBundle i18n
    ) {
        super(DcSmartTab.class, layoutPath, i18n);
        this.factory = factory;
        this.title = new SimpleStringProperty(this, "title", title);
        this.description = new SimpleStringProperty(this, "description", description);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends SmartTab> Factory<T> getFactory() {
        // The raw Factory cast erases the type so the factory can be returned as the caller's
        // Factory<T>; the cast is unchecked, and only DcSmartTab is what the factory actually
        // produces.
        return (Factory<T>) (Factory) factory;
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public String getDescription() {
        return description.get();
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }
}
