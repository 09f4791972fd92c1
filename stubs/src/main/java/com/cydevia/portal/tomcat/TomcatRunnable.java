// Stand-in for the host platform: holds the portal's one application server.
package com.cydevia.portal.tomcat;

import org.jetbrains.annotations.NotNull;

public final class TomcatRunnable {

    @NotNull
    public static final TomcatAppServer tomcat = new TomcatAppServer();

    private TomcatRunnable() {
    }
}
