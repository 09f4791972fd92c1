// Stand-in for the host platform: the platform's service lookup.
package com.cydevia.platform.core;

import org.jetbrains.annotations.Nullable;

public interface IPlatform {
    /** The one instance of the service, or null when no implementation is registered. */
    @Nullable
    <T> T lookupService(Class<T> serviceInterface);
}
