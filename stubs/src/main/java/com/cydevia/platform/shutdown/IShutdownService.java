// Stand-in for the host platform: asks the platform to shut down.
package com.cydevia.platform.shutdown;

public interface IShutdownService {
    /** Runs the shutdown hooks, writes the status file and ends AbstractShutdownService.waitForShutdown with the status. */
    void shutdown(String status);
}
