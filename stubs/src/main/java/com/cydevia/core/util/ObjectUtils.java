// Stand-in for the host platform: small object helpers.
package com.cydevia.core.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean emptyString(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /** Returns the value, failing with a NullPointerException when it is null. */
    @NotNull
    public static <T> T notNull(@Nullable T value) {
        return Objects.requireNonNull(value);
    }

    public static boolean equalsWithNull(@Nullable Object a, @Nullable Object b) {
        return Objects.equals(a, b);
    }
}
