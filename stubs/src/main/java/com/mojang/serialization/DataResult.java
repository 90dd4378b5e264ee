// Stand-in for DataFixerUpper (com.mojang.serialization): a value or an error message from encoding or decoding.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    /** The error side of a result. */
    public record Error<R>(String message) {}

    private final R value;
    private final String error;

    private DataResult(R value, String error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * The supplier is called at once, whereas DataFixerUpper keeps it and builds the message only
     * when the error is read.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<Error<R>> error() { return isError() ? Optional.of(new Error<>(error)) : Optional.empty(); }

    /**
     * An error here never carries a partial result, so this gives empty on error. DataFixerUpper
     * returns the partial result when one exists.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(error);
        return result();
    }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(error);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isSuccess() ? success(function.apply(value)) : (DataResult<T>) this;
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return isSuccess() ? function.apply(value) : (DataResult<T>) this;
    }

    public DataResult<R> mapError(UnaryOperator<String> function) { return isSuccess() ? this : new DataResult<>(null, function.apply(error)); }

    /** This error as a result of another type (for errors only). */
    @SuppressWarnings("unchecked")
    <T> DataResult<T> castError() { return (DataResult<T>) this; }

    @Override public String toString() { return isSuccess() ? "DataResult[" + value + "]" : "DataResult.Error[" + error + "]"; }
}
