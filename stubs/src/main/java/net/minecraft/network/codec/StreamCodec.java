// Stand-in for Minecraft's StreamCodec (host; not rebuilt): paired encoder/decoder over a buffer type, with the combinators in use.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
	static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
		return new StreamCodec<>() {
			@Override
			public V decode(B input) {
				return decoder.decode(input);
			}

			@Override
			public void encode(B output, V value) {
				encoder.encode(output, value);
			}
		};
	}

	static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
		return of((output, value) -> encoder.encode(value, output), decoder);
	}

	static <B, V> StreamCodec<B, V> unit(V instance) {
		return of((output, value) -> {
			if (!value.equals(instance)) {
				throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
			}
		}, input -> instance);
	}

	default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
		StreamCodec<B, V> self = this;
		return of((output, value) -> self.encode(output, from.apply(value)), input -> to.apply(self.decode(input)));
	}

	default <O> StreamCodec<O, V> mapStream(Function<O, ? extends B> wrapper) {
		StreamCodec<B, V> self = this;
		return of((output, value) -> self.encode(wrapper.apply(output), value), input -> self.decode(wrapper.apply(input)));
	}

	default <S extends B> StreamCodec<S, V> cast() {
		@SuppressWarnings("unchecked")
		StreamCodec<S, V> cast = (StreamCodec<S, V>) this;
		return cast;
	}

	default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
		return operation.apply(this);
	}

	/**
	 * Composites in this stub stop at four fields, unlike Minecraft's StreamCodec, which has
	 * overloads for more.
	 */
	static <B, C, T1> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
			Function<T1, C> factory) {
		return of((output, value) -> codec1.encode(output, getter1.apply(value)),
				input -> factory.apply(codec1.decode(input)));
	}

	static <B, C, T1, T2> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
			StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
			Function2<T1, T2, C> factory) {
		return of((output, value) -> {
			codec1.encode(output, getter1.apply(value));
			codec2.encode(output, getter2.apply(value));
		}, input -> {
			T1 v1 = codec1.decode(input);
			T2 v2 = codec2.decode(input);
			return factory.apply(v1, v2);
		});
	}

	static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
			StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
			StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
			Function3<T1, T2, T3, C> factory) {
		return of((output, value) -> {
			codec1.encode(output, getter1.apply(value));
			codec2.encode(output, getter2.apply(value));
			codec3.encode(output, getter3.apply(value));
		}, input -> {
			T1 v1 = codec1.decode(input);
			T2 v2 = codec2.decode(input);
			T3 v3 = codec3.decode(input);
			return factory.apply(v1, v2, v3);
		});
	}

	static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
			StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
			StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
			StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
			Function4<T1, T2, T3, T4, C> factory) {
		return of((output, value) -> {
			codec1.encode(output, getter1.apply(value));
			codec2.encode(output, getter2.apply(value));
			codec3.encode(output, getter3.apply(value));
			codec4.encode(output, getter4.apply(value));
		}, input -> {
			T1 v1 = codec1.decode(input);
			T2 v2 = codec2.decode(input);
			T3 v3 = codec3.decode(input);
			T4 v4 = codec4.decode(input);
			return factory.apply(v1, v2, v3, v4);
		});
	}

	@FunctionalInterface
	interface Function2<A, B, R> {
		R apply(A a, B b);
	}

	@FunctionalInterface
	interface Function3<A, B, C, R> {
		R apply(A a, B b, C c);
	}

	@FunctionalInterface
	interface Function4<A, B, C, D, R> {
		R apply(A a, B b, C c, D d);
	}

	@FunctionalInterface
	interface CodecOperation<B, S, T> {
		StreamCodec<B, T> apply(StreamCodec<B, S> codec);
	}
}
