// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;
    private final boolean success;

    private DataResult(R value, Supplier<String> message, boolean success) {
        this.value = value;
        this.message = message;
        this.success = success;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null, true);
    }

    public static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return success(result);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, false);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(partialResult, message, false);
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return success ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value)));
    }

    public Optional<R> partialResult() {
        return Optional.ofNullable(value);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) {
            onError.accept(message.get());
        }
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial() {
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (success) {
            return value;
        }
        throw exceptionSupplier.apply(message.get());
    }

    public R getPartialOrThrow() {
        if (value != null) {
            return value;
        }
        throw new IllegalStateException(message.get());
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (success) {
            return success(function.apply(value));
        }
        return new DataResult<>(value == null ? null : function.apply(value), message, false);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (success) {
            return function.apply(value);
        }
        if (value == null) {
            return error(message);
        }
        DataResult<T> next = function.apply(value);
        Supplier<String> combined = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, combined, false);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        return success ? this : new DataResult<>(value, () -> function.apply(message.get()), false);
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (success) {
            return this;
        }
        onError.accept(message.get());
        return value == null ? this : success(value);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (success) {
            consumer.accept(value);
        }
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    public DataResult<R> setLifecycle(Lifecycle lifecycle) {
        return this;
    }

    public Lifecycle lifecycle() {
        return Lifecycle.stable();
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (value == null ? "" : ": " + value) + "]";
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
