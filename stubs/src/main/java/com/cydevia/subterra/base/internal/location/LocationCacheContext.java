// Stand-in for the host platform: while open, the thread has a location cache (used by the context
// service), kept in the given holder so that several contexts share it.
package com.cydevia.subterra.base.internal.location;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class LocationCacheContext implements AutoCloseable {
    private static final Logger log = Logger.getLogger(LocationCacheContext.class);
    private static final ThreadLocal<Map<Object, Object>> current = new ThreadLocal<Map<Object, Object>>();
    private static final Set<Map<Object, Object>> all = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Map<Object, Object>, Boolean>()));
    private final Map<Object, Object> previous = current.get();

    @SuppressWarnings("unchecked")
    public LocationCacheContext(Object[] cacheRef, boolean enabled) {
        if (enabled) {
            if (cacheRef[0] == null) {
                cacheRef[0] = new ConcurrentHashMap<Object, Object>();
                all.add((Map<Object, Object>) cacheRef[0]);
            }
            current.set((Map<Object, Object>) cacheRef[0]);
        }
    }

    /** The cache of this thread's open context, or null outside one. */
    @Nullable
    public static Map<Object, Object> getCache() {
        return current.get();
    }

    public static void printStatistics() {
        Map<Object, Object> cache = current.get();
        log.debug(cache == null ? "Location cache: none" : "Location cache: " + cache.size() + " entries");
    }

    /** Empties every cache and returns how many entries they held. */
    public static int clearAll() {
        int n = 0;
        synchronized (all) {
            for (Map<Object, Object> cache : all) {
                n += cache.size();
                cache.clear();
            }
        }
        return n;
    }

    @Override
    public void close() {
        if (previous == null) {
            current.remove();
        } else {
            current.set(previous);
        }
    }
}
