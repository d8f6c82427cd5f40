// Stand-in for DataFixerUpper's DynamicOps: how one data format (JSON, NBT...) builds and reads values.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /** Adds all entries to a map value (or to an empty value), giving a new map. */
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Map<T, T> merged = new LinkedHashMap<>();
        if (map != null && !map.equals(empty())) {
            Optional<Stream<Pair<T, T>>> entries = getMapValues(map).result();
            if (entries.isEmpty()) {
                return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
            }
            entries.get().forEach(p -> merged.put(p.getFirst(), p.getSecond()));
        }
        merged.putAll(values);
        return DataResult.success(createMap(merged));
    }

    /** Converts a value of this format into another format, by shape: map, list, string, boolean, number. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // DataFixerUpper's DynamicOps leaves convertTo without a body for each format to supply;
        // this stub's default tries map, list, string, boolean, then number, so a value that reads
        // as both a boolean and a number converts as a number.
        if (input == null || input.equals(empty())) {
            return outOps.empty();
        }
        Optional<Stream<Pair<T, T>>> map = getMapValues(input).result();
        if (map.isPresent()) {
            return outOps.createMap(map.get().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) {
            return outOps.createList(list.get().map(v -> convertTo(outOps, v)));
        }
        Optional<String> string = getStringValue(input).result();
        if (string.isPresent()) {
            return outOps.createString(string.get());
        }
        Optional<Boolean> bool = getBooleanValue(input).result();
        Optional<Number> number = getNumberValue(input).result();
        if (bool.isPresent() && number.isEmpty()) {
            return outOps.createBoolean(bool.get());
        }
        if (number.isPresent()) {
            return outOps.createNumeric(number.get());
        }
        return outOps.empty();
    }

    default boolean compressMaps() {
        return false;
    }
}
