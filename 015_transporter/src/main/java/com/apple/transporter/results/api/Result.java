/*
 * Wraps the outcome of an operation as either a success with a value or a failure that carries an
 * exception, an optional value and an optional list of java.lang.Error. Instances come only from
 * the static ok and fail factories, and each fail overload requires a non-null exception, so a
 * result is a failure exactly when its exception field is set. Callers test isOk or didFail and
 * then unwrap with getResult, orElseThrow or getException.
 */
package com.apple.transporter.results.api;

import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * R is the value type and E is the exception type that orElseThrow rethrows; all three fields are
 * final.
 */
public class Result<R, E extends Exception>
{
    private final R result;
    private final E exception;
    /**
     * Null when the factory was given no list, in which case getErrors returns empty.
     */
    private final List<java.lang.Error> errors;

    private Result(R result, E exception, List<java.lang.Error> errors)
    {
        this.result = result;
        this.exception = exception;
        this.errors = errors;
    }

    /**
     * isOk and isFail are aliases of didSucceed and didFail.
     */
    public boolean isOk() {
        return didSucceed ();
    }

    public boolean isFail() {
        return didFail ();
    }

    public boolean didSucceed() {
        return exception == null;
    }

    public boolean didFail() {
        return ! didSucceed ();
    }

    /**
     * A failure built with fail(result, exception) also holds a value, so a present value does not
     * by itself mean success.
     */
    public Optional<R> getResult()
    {
        return Optional.ofNullable (result);
    }

    @Nonnull
    public R orElseThrow() throws E {
        if (didSucceed ()) {
            return result;
        } else {
            throw exception;
        }
    }

    @Nonnull
    public <T extends Throwable> R orElseThrow(Function<E, T> function) throws T {
        if (didSucceed ()) {
            return result;
        } else {
            throw function.apply (exception);
        }
    }

    /**
     * Guarded because the exception field is null on success, so calling this without checking
     * first throws IllegalStateException.
     */
    public @Nonnull E getException()
    {
        if (didSucceed ()) {
            throw new IllegalStateException ("check didFail() prior to trying to getException");
        }
        return exception;
    }

    public Optional<List<java.lang.Error>> getErrors()
    {
        return Optional.ofNullable (errors);
    }

    /**
     * Branches on the exception. A success stays a success, even with a null result, and a failure
     * keeps its result, exception and errors.
     */
    public Result<?, Exception> toGeneric()
    {
        if (didSucceed ())
        {
            return Result.ok (result);
        }
        return Result.fail (result, exception, errors);
    }

    /**
     * @return true if the result, the exception and the errors are all equal
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass () != o.getClass ())
        {
            return false;
        }
        final Result<?, ?> result1 = (Result) o;
        return Objects.equals (result, result1.result) && Objects.equals (exception,
                                                                          result1.exception) && Objects.equals (errors,
                                                                                                                result1.errors);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash (result, exception, errors);
    }

    /**
     * A success with no payload of its own, carrying Boolean.TRUE as its value.
     */
    public static <E extends Exception> Result<Boolean, E> ok()
    {
        return new Result<> (Boolean.TRUE, null, null);
    }

    public static <R, E extends Exception> Result<R, E> ok(R result)
    {
        return new Result<> (result, null, null);
    }

    /**
     * Each failure factory checks the exception for null, so fail(null) throws
     * NullPointerException instead of building a result that would read as a success.
     */
    public static <R, E extends Exception> Result<R, E> fail(R result, E exception, List<java.lang.Error> errors) {
        return new Result<> (result, ParamCheck.requireNonNull (exception, "exception"), errors);
    }

    public static <R, E extends Exception> Result<R, E> fail(E exception, List<java.lang.Error> errors) {
        return new Result<> (null, ParamCheck.requireNonNull (exception, "exception"), errors);
    }

    public static <R, E extends Exception> Result<R, E> fail(R result, E exception) {
        return fail (result, exception, null);
    }
    public static <R, E extends Exception> Result<R, E> fail(E exception) {
        return fail (null, exception, null);
    }
}
