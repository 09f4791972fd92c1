// Stand-in for the host platform: one live node of a cluster, as registered in ZooKeeper.
package com.cydevia.cluster.info;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInfo {

    private final String clusterId;
    private final String nodeId;
    private final String host;
    private final Date started;

    public NodeInfo(@NotNull String clusterId, @NotNull String nodeId, @Nullable String host, @Nullable Date started) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
        this.host = host;
        this.started = started;
    }

    public @NotNull String getClusterId() {
        return clusterId;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    public @Nullable String getHost() {
        return host;
    }

    public @Nullable Date getStarted() {
        return started;
    }
}
