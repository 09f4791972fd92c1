// Stand-in for the host platform: product constants and the cluster node switch.
package com.cydevia.core.boot;

public final class CydeviaProperties {
    public static final String SUPPORT_CONTACT = "https://support.cydevia.com";
    public static final String SUPPORT_SALES_EMAIL = "sales@cydevia.com";
    public static final String SUPPORT_LICENSE_EMAIL = "license@cydevia.com";

    private CydeviaProperties() {
    }

    /** A server is a cluster node when the cluster name (com.cydevia.cluster.id) is set. */
    public static boolean isClusterNode() {
        String clusterId = System.getProperty("com.cydevia.cluster.id");
        return clusterId != null && !clusterId.trim().isEmpty();
    }
}
