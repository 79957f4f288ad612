// Stand-in for the plug-in licensing API: only the members this plug-in calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public A getOrNull() {
        return value;
    }
}
