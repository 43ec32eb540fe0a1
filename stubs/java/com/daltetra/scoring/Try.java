// Stand-in for the platform's scoring result holder: a value or the failure that prevented it.
package com.daltetra.scoring;

import java.util.function.Supplier;

public class Try<T> {
    private final T value;
    private final RuntimeException failure;

    private Try(T value, RuntimeException failure) {
        this.value = value;
        this.failure = failure;
    }

    /** Runs the computation; a runtime exception becomes a failure. */
    public static <T> Try<T> of(Supplier<T> computation) {
        try {
            return new Try<>(computation.get(), null);
        } catch (RuntimeException e) {
            return new Try<>(null, e);
        }
    }

    public boolean isSuccess() {
        return failure == null;
    }

    public T get() {
        if (failure != null) throw failure;
        return value;
    }
}
