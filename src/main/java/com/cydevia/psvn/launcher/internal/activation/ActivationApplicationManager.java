/*
 * Supplies the Tomcat web app contribution for activation, built from the fixed values
 * cydevia/activate and webapp/activation, or returns null when this process is a cluster node.
 */
package com.cydevia.psvn.launcher.internal.activation;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.portal.tomcat.TomcatAppServer;

import org.jetbrains.annotations.Nullable;

public class ActivationApplicationManager {

    @Nullable
    public TomcatAppServer.WebappContribution createWebAppContribution() {
        if (CydeviaProperties.isClusterNode()) {
            return null;
        }
        
        return new TomcatAppServer.WebappContribution(false, "cydevia/activate", "webapp/activation", null, "com.cydevia.psvn.launcher", 0);
    }
}
