// Stand-in for the host platform: captures the caller's stack trace.
package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    @NotNull
    public static Throwable getTrace() {
        return new Throwable("Stack trace");
    }
}
