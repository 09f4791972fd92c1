// Stand-in for the host platform: string helpers.
package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class StringUtils {

    private StringUtils() {
    }

    /** Reads the stream to its end as UTF-8 text. */
    @NotNull
    public static String readToString(@NotNull InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
