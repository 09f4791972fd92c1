// Stand-in for the host platform: whether this start reindexes (no data in workDir yet).
package com.cydevia.platform.internal.startup;

import com.cydevia.core.util.properties.PropertiesResolver;

public final class StartupConfig {
    private static volatile boolean reindex;

    private StartupConfig() {
    }

    public static void setIsReindex() {
        reindex = !PropertiesResolver.cydeviaDataExists();
    }

    public static boolean isReindex() {
        return reindex;
    }
}
