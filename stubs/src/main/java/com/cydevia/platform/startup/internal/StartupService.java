// Stand-in for the host platform: runs the startup contributors, the Runnables listed for
// java.util.ServiceLoader under META-INF/services/java.lang.Runnable (none in the stand-in).
package com.cydevia.platform.startup.internal;

import com.cydevia.platform.startup.IStartupService;

import java.util.ServiceLoader;

import org.apache.log4j.Logger;

public class StartupService implements IStartupService {
    private static final Logger log = Logger.getLogger(StartupService.class);

    @Override
    public void start() {
        int n = 0;
        for (Runnable contributor : ServiceLoader.load(Runnable.class)) {
            contributor.run();
            n++;
        }
        log.info("Startup contributors run: " + n);
    }
}
