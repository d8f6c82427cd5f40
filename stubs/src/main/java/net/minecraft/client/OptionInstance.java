// Stand-in for Minecraft's OptionInstance (host; not rebuilt): a value with its value set, codec and change callback.
package net.minecraft.client;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.Component;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String captionKey;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Codec<T> codec;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, Codec<T> codec, T initialValue, Consumer<T> onValueUpdate) {
        this.captionKey = captionKey;
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.codec = codec;
        this.initialValue = initialValue;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() { return this.value; }

    public void set(T newValue) {
        // An invalid value falls back to the initial value with no error logged, unlike the game,
        // which logs one.
        T validated = this.values.validateValue(newValue).orElse(this.initialValue);
        if (!Objects.equals(this.value, validated)) {
            this.value = validated;
            this.onValueUpdate.accept(validated);
        }
    }

    public ValueSet<T> values() { return this.values; }
    public Codec<T> codec() { return this.codec; }
    public String captionKey() { return this.captionKey; }

    @Override
    public String toString() {
        return this.toString.toString(Component.translatable(this.captionKey), this.value).getString();
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Object apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= this.minInclusive && value <= this.maxInclusive ? Optional.of(value) : Optional.empty();
        }
    }

    /**
     * The game's UnitDouble is a single instance fixed to 0 through 1; here the bounds are given.
     */
    public record UnitDouble(double min, double max) implements ValueSet<Double> {
        @Override
        public Optional<Double> validateValue(Double value) {
            return value >= this.min && value <= this.max ? Optional.of(value) : Optional.empty();
        }
    }

    public record Enum<T>(java.util.List<T> values) implements ValueSet<T> {
        @Override
        public Optional<T> validateValue(T value) {
            return this.values.contains(value) ? Optional.of(value) : Optional.empty();
        }
    }
}
