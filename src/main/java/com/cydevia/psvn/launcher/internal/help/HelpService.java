/*
 * Registers the Eclipse help web application with the shared Tomcat server under the
 * "cydevia/help" context when start runs, then touches one help context; configure and stop do
 * nothing.
 */
package com.cydevia.psvn.launcher.internal.help;

import com.cydevia.portal.tomcat.TomcatAppServer;
import com.cydevia.portal.tomcat.TomcatRunnable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;

public class HelpService {
    private static final Logger log = Logger.getLogger(HelpService.class);

    public void configure() {
    }

    public void start() {
        log.info("Starting Help Service...");
        // The contribution is built from the descriptor of the org.eclipse.help.webapp plug-in, so
        // that plug-in must be available before start is called.
        TomcatAppServer.WebappContribution helpWebApp = new TomcatAppServer.WebappContribution(false, "cydevia/help", "", null, Platform.getPlugin("org.eclipse.help.webapp").getDescriptor(), 0);
        TomcatRunnable.tomcat.add(helpWebApp, -1, -1);
        // Access the help context of the web help plug-in.
        HelpSystem.getContext("com.cydevia.xray.web.help");
        log.info("Help Service started");
    }

    protected void stop() {
    }
}
