// Stand-in for the host platform: finds an exception of a type in a cause chain.
package com.cydevia.core.util.exceptions;

import org.jetbrains.annotations.Nullable;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    @Nullable
    public static Throwable findException(@Nullable Throwable th, Class<? extends Throwable> type) {
        for (Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t)) {
                return t;
            }
        }
        return null;
    }
}
