// Stand-in for DataFixerUpper's Codec: a working subset of the combinators (primitives, fields, lists, maps, mapping).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out) {
                return self.encodeStart(ops, input).map(v -> {
                    out.put(ops.createString(name), v);
                    return out;
                });
            }
        };
    }

    /** A missing field decodes to empty; a present field that fails to decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<T, T> out) {
                if (input.isEmpty()) {
                    return DataResult.success(out);
                }
                return self.encodeStart(ops, input.get()).map(v -> {
                    out.put(ops.createString(name), v);
                    return out;
                });
            }
        };
    }

    /** A missing field decodes to the default; the default itself is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> element.parse(ops, item).resultOrPartial(errors::add).ifPresent(values::add));
                    List<A> result = Collections.unmodifiableList(values);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> "Failed to decode list elements: " + String.join("; ", errors), Pair.of(result, input));
                    }
                    // The second value is the input itself, whereas DataFixerUpper returns a list
                    // of the elements that failed; parse drops it in both cases.
                    return DataResult.success(Pair.of(result, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> encoded = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> result = element.encodeStart(ops, a);
                    if (result.isError()) {
                        return DataResult.error(() -> result.error().get().message());
                    }
                    encoded.add(result.getOrThrow());
                }
                // The prefix is ignored, and a failing element ends encoding with no partial list,
                // unlike DataFixerUpper, which builds the list onto the prefix.
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> values = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(entry -> {
                        Optional<K> key = keyCodec.parse(ops, entry.getFirst()).resultOrPartial(errors::add);
                        Optional<V> value = elementCodec.parse(ops, entry.getSecond()).resultOrPartial(errors::add);
                        if (key.isPresent() && value.isPresent()) {
                            values.put(key.get(), value.get());
                        }
                    });
                    Map<K, V> result = Collections.unmodifiableMap(values);
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> "Failed to decode map entries: " + String.join("; ", errors), Pair.of(result, input));
                    }
                    return DataResult.success(Pair.of(result, input));
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> encoded = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
                    DataResult<T> value = elementCodec.encodeStart(ops, entry.getValue());
                    if (key.isError() || value.isError()) {
                        DataResult<T> failed = key.isError() ? key : value;
                        return DataResult.error(() -> failed.error().get().message());
                    }
                    encoded.put(key.getOrThrow(), value.getOrThrow());
                }
                return ops.mergeToMap(prefix, encoded);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    private static <A> Codec<A> primitive(String name, PrimitiveReader<A> reader, PrimitiveWriter<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored, so a non-empty one is dropped, unlike DataFixerUpper,
                // which merges the value into the prefix and fails if it cannot.
                return DataResult.success(writer.write(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    interface PrimitiveReader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWriter<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    Codec<String> STRING = primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = primitive("Int", Codec::readInt, DynamicOps::createInt);
    Codec<Long> LONG = primitive("Long", Codec::readLong, DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("Float", Codec::readFloat, DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("Double", Codec::readDouble, DynamicOps::createDouble);

    private static <T> DataResult<Integer> readInt(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::intValue);
    }

    private static <T> DataResult<Long> readLong(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::longValue);
    }

    private static <T> DataResult<Float> readFloat(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::floatValue);
    }

    private static <T> DataResult<Double> readDouble(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::doubleValue);
    }
}
