// Stand-in for the host platform: configuration values, read from system properties with defaults.
package com.cydevia.core.config;

import com.cydevia.core.boot.CydeviaProperties;

import org.jetbrains.annotations.NotNull;

public final class Configuration {
    private static final Configuration instance = new Configuration();

    @NotNull
    public static Configuration getInstance() {
        return instance;
    }

    public Repository repository() {
        return new Repository();
    }

    public Clustering clustering() {
        return new Clustering();
    }

    public Database database() {
        return new Database();
    }

    /** com.cydevia.serverType (server, cluster_node, coordinator); by default a cluster node when com.cydevia.cluster.id is set. */
    @NotNull
    public ServerType getServerType() {
        String type = System.getProperty("com.cydevia.serverType");
        if (type != null) {
            return ServerType.valueOf(type.trim().toUpperCase());
        }
        return CydeviaProperties.isClusterNode() ? ServerType.CLUSTER_NODE : ServerType.SERVER;
    }

    public static final class Repository {
        public String svnkitHttpEncoding() {
            return System.getProperty("com.cydevia.repository.svnkitHttpEncoding", "UTF-8");
        }
    }

    public static final class Clustering {
        public boolean enableLocalInstances() {
            return Boolean.getBoolean("com.cydevia.clustering.enableLocalInstances");
        }
    }

    public static final class Database {
        public boolean refreshEnumsInDataPreloading() {
            return Boolean.parseBoolean(System.getProperty("com.cydevia.database.refreshEnumsInDataPreloading", "true"));
        }
    }
}
