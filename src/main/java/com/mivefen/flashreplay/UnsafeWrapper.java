/*
 * Obtains the JVM's sun.misc.Unsafe once, during class initialization, and uses it to create
 * objects without running any constructor. The named field is tried first, then any static Unsafe
 * field. If neither can be read, class initialization fails with IllegalStateException.
 */
package com.mivefen.flashreplay;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;

import sun.misc.Unsafe;

public final class UnsafeWrapper {
    private static final Unsafe UNSAFE = locateUnsafe();

    private UnsafeWrapper() {
    }

    /**
     * The returned object has every field at its default value (zero, false or null), since no
     * constructor or field initializer runs.
     */
    public static <T> T allocateInstance(Class<T> type) {
        Objects.requireNonNull(type, "type");
        try {
            return type.cast(UNSAFE.allocateInstance(type));
        } catch (InstantiationException exception) {
            throw new IllegalStateException("Unable to allocate " + type.getName() + " without running its constructor", exception);
        }
    }

    private static Unsafe locateUnsafe() {
        return namedUnsafeField()
                .or(UnsafeWrapper::firstStaticUnsafeField)
                .orElseThrow(() -> new IllegalStateException("Flash Replay requires sun.misc.Unsafe to be available."));
    }

    private static Optional<Unsafe> namedUnsafeField() {
        try {
            return readUnsafe(Unsafe.class.getDeclaredField("theUnsafe"));
        } catch (NoSuchFieldException exception) {
            return Optional.empty();
        }
    }

    /**
     * Fallback scan that returns the first static Unsafe-typed field whose value can be read;
     * fields that fail to read are skipped.
     */
    private static Optional<Unsafe> firstStaticUnsafeField() {
        for (Field field : Unsafe.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() == Unsafe.class && Modifier.isStatic(modifiers)) {
                Optional<Unsafe> unsafe = readUnsafe(field);
                if (unsafe.isPresent()) {
                    return unsafe;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Any reflective or runtime failure, including a refused setAccessible, becomes an empty
     * result, so the callers can try the next option.
     */
    private static Optional<Unsafe> readUnsafe(Field field) {
        Objects.requireNonNull(field, "field");
        try {
            field.setAccessible(true);
            return Optional.of((Unsafe) field.get(null));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
