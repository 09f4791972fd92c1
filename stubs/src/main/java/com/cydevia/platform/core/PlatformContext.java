// Stand-in for the host platform: holds the running platform.
package com.cydevia.platform.core;

import org.jetbrains.annotations.NotNull;

public final class PlatformContext {
    private static volatile IPlatform platform;

    private PlatformContext() {
    }

    public static void initPlatform(@NotNull IPlatform p) {
        platform = p;
    }

    public static boolean isInitialized() {
        return platform != null;
    }

    @NotNull
    public static IPlatform getPlatform() {
        IPlatform p = platform;
        if (p == null) {
            throw new IllegalStateException("Platform is not initialized");
        }
        return p;
    }
}
