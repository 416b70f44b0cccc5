package com.obterel.gui;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DcSettings holds a value of a certain class.
 * You can rollback the value to last committed state
 * (i.e. acting as a backup memory) which become the initial one.
 *
 * @param <T> The internally wrapped type
 */
public class DcSettings<T> {
    private static final Logger Log = LoggerFactory.getLogger(DcSettings.class);

    @NotNull
    private final Class<T> wrappedType;
    @NotNull
    private final ReadOnlyBooleanWrapper loaded;
    @NotNull
    private final ReadOnlyBooleanWrapper changed;
    @NotNull
    private final ObjectProperty<T> initialValue;
    @NotNull
    private final ObjectProperty<T> value;

    /**
     * Sets initial value (can be null) which will be consider loaded/committed
     * @param wrappedType Used to cast
     */
    public DcSettings(@NotNull Class<T> wrappedType, @Nullable T initial) {
        this.wrappedType = wrappedType;
        // A null initial value counts as not loaded.
        this.loaded = new ReadOnlyBooleanWrapper(this, "loaded", initial != null);
        this.changed = new ReadOnlyBooleanWrapper(this, "changed", false);
        this.initialValue = new SimpleObjectProperty<>(this, "initialValue", initial);
        this.value = new SimpleObjectProperty<>(this, "value", initial);

        // Compute if value is changed compared to initial state
        this.changed.bind(Bindings.createBooleanBinding(this::safeTestIfChanged, value, initialValue));
        // Loaded test only when initial value changes
        this.loaded.bind(Bindings.createBooleanBinding(this::safeTestIfLoaded, initialValue));
    }

    /**
     * Sets null as initial value
     * @param wrappedType Used to cast
     */
    public DcSettings(@NotNull Class<T> wrappedType) {
        this(wrappedType, null);
    }

    /** Null-safe comparison of the current value with the initial one */
    private boolean safeTestIfChanged() {
        T initial = initialValue.get();
        if (initial != null) {
            return !initial.equals(value.get());
        }
        return value.getValue() != null;
    }

    /** Loaded when an initial value is present */
    private boolean safeTestIfLoaded() {
        return initialValue.get() != null;
    }

    @NotNull
    public Class<T> getWrappedType() {
        return wrappedType;
    }

    public T get() {
        return value.getValue();
    }

    /**
     * Same as load but allow direct loading of objects whose class is not T.
     * This is helpful when we do not know the exact class to cast
     * @param value The object we want to be loaded
     */
    public void loadFrom(@Nullable Object value) {
        load(wrappedType.cast(value));
    }

    /**
     * Load given value, this sets both initial and current to given value
     * @param value The value we want to be loaded
     */
    public void load(@Nullable T value) {
        // The initial value is set first, so during the second set the changed flag briefly turns
        // true and then back to false.
        initialValue.setValue(value);
        this.value.set(value);
    }

    /**
     * Updates the current value
     * @param value Your next new value
     */
    public void set(T value) {
        this.value.setValue(value);
    }

    /** Resets value to last committed value */
    public void rollback() {
        value.set(initialValue.get());
    }

    /** Accepts current value and uses it as the last committed value */
    public void commit() {
        // After commit, isChanged() becomes false and isLoaded() follows whether the value is
        // non-null.
        initialValue.set(value.get());
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    public ReadOnlyBooleanProperty loadedProperty() {
        return loaded.getReadOnlyProperty();
    }

    public boolean isChanged() {
        return changed.get();
    }

    public ReadOnlyBooleanProperty changedProperty() {
        return changed.getReadOnlyProperty();
    }

    public T getValue() {
        return value.get();
    }

    @NotNull
    public ObjectProperty<T> valueProperty() {
        return value;
    }

    public void setValue(T value) {
        this.value.set(value);
    }
}
