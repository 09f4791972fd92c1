// Stand-in for the host platform: a cluster and its live nodes.
package com.cydevia.cluster.info;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClusterInfo {

    private final String id;
    private final List<NodeInfo> nodes;

    public ClusterInfo(@NotNull String id, @NotNull List<NodeInfo> nodes) {
        this.id = id;
        this.nodes = nodes;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull List<NodeInfo> getNodes() {
        return nodes;
    }

    /** A cluster is active while at least one of its nodes is live. */
    public boolean isActive() {
        return !nodes.isEmpty();
    }
}
