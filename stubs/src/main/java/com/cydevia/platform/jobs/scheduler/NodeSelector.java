// Stand-in for the host platform: which cluster node may run a job.
package com.cydevia.platform.jobs.scheduler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeSelector {
    public static final NodeSelector ANY_NODE = new NodeSelector(null);

    @Nullable
    private final String nodeId;

    private NodeSelector(@Nullable String nodeId) {
        this.nodeId = nodeId;
    }

    @NotNull
    public static NodeSelector forNode(@NotNull String nodeId) {
        return new NodeSelector(nodeId);
    }

    @Override
    public String toString() {
        return nodeId == null ? "any node" : "node " + nodeId;
    }
}
