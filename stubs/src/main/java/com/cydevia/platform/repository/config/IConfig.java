// Stand-in for the host platform: a configuration read for one context.
package com.cydevia.platform.repository.config;

import org.jetbrains.annotations.Nullable;

public interface IConfig {
    /** What the config id's data handler read, or null when no handler is contributed for the id. */
    @Nullable
    Object getData();
}
