// Stand-in for the host platform: shuts down the platform's caches (the location caches).
package com.cydevia.platform.internal.cache;

import com.cydevia.subterra.base.internal.location.LocationCacheContext;

import org.apache.log4j.Logger;

public final class CacheHelper {
    private static final Logger log = Logger.getLogger(CacheHelper.class);

    private CacheHelper() {
    }

    public static void shutdown() {
        log.info("Caches shut down (" + LocationCacheContext.clearAll() + " cached locations dropped)");
    }
}
