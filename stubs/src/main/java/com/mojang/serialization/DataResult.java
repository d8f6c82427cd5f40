// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Only a value, a message and a success flag are held; unlike DataFixerUpper, where DataResult is
 * a sealed interface whose Success and Error records also carry a Lifecycle that flatMap combines,
 * this stub tracks no lifecycle and its Error record is not a DataResult.
 */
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

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (success) {
            return value;
        }
        throw exceptionSupplier.apply(message.get());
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
