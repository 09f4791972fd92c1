// Stand-in for the host platform: runs the startup contributors once the platform is up.
package com.cydevia.platform.startup;

public interface IStartupService {
    void start();
}
