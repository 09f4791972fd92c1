// Stand-in for the host platform: a platform backed by a service registry.
package com.cydevia.platform.hivemind;

import com.cydevia.platform.core.IPlatform;

public interface IHiveMindPlatform extends IPlatform {
    Registry getRegistry();

    interface Registry {
        /** Stops the services: each created instance that is AutoCloseable is closed, newest first. */
        void shutdown();
    }
}
