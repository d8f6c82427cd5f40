package com.mivefen.flashreplay.flashui.model;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Reads and writes one setting. The value seen when the binding was made is kept, so an edit can
 * be detected and reverted; a default value, when given, lets the setting be reset.
 */
public final class FlashUiValueBinding {
    private static final Object NO_DEFAULT = new Object();

    private final Class<?> valueType;
    private final Supplier<Object> getter;
    private final Consumer<Object> setter;
    private final Object defaultValue;
    private final Object openedValue;

    public FlashUiValueBinding(Class<?> valueType, Supplier<Object> getter, Consumer<Object> setter) {
        this(valueType, getter, setter, NO_DEFAULT);
    }

    public FlashUiValueBinding(Class<?> valueType, Supplier<Object> getter, Consumer<Object> setter, Object defaultValue) {
        this.valueType = Objects.requireNonNull(valueType, "valueType");
        this.getter = Objects.requireNonNull(getter, "getter");
        this.setter = Objects.requireNonNull(setter, "setter");
        this.defaultValue = defaultValue;
        this.openedValue = getter.get();
    }

    public Object get() {
        return getter.get();
    }

    public void set(Object value) {
        setter.accept(value);
    }

    public Class<?> valueType() {
        return valueType;
    }

    public boolean hasDefaultValue() {
        return defaultValue != NO_DEFAULT;
    }

    public void resetToDefault() {
        if (hasDefaultValue()) {
            set(defaultValue);
        }
    }

    public boolean isChangedFromOpened() {
        return !Objects.equals(openedValue, get());
    }

    public void revertToOpened() {
        set(openedValue);
    }
}
