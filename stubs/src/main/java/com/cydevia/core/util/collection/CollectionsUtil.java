// Stand-in for the host platform: collection helpers.
package com.cydevia.core.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    public static boolean isEmptyOrNull(@Nullable Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** Parses a list written as "[a, b]" (brackets optional) into its trimmed, non-empty items. */
    @NotNull
    public static List<String> fromString(@NotNull String s) {
        String body = s.trim();
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1);
        }
        List<String> result = new ArrayList<String>();
        for (String item : body.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }
}
