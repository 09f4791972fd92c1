// Stand-in for the host platform: starts persistence.
package com.cydevia.platform.persistence.internal;

public interface ILowLevelPersistence {
    /** Starts persistence; sets StartupMonitor.persistenceStartedOK when it started. */
    void boot();
}
