// Stand-in for the host platform: the server's shutdown service, listening on
// controlHostname:controlPort (both required) for the command "shutdown".
package com.cydevia.platform.internal.shutdown;

import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.spi.shutdown.AbstractShutdownService;

import java.util.Collections;

public class ShutdownService extends AbstractShutdownService {
    public ShutdownService() {
        super(true, controlPort(), System.getProperty("controlHostname"), "shutdown", Collections.<Runnable>emptyList());
    }

    private static int controlPort() {
        Integer port = Integer.getInteger("controlPort");
        if (port == null) {
            throw new StartupException("System property controlPort is not set to a port number");
        }
        return port;
    }
}
