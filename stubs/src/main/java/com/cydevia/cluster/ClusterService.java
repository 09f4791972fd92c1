// Stand-in for the host platform: this server's view of its cluster (ZooKeeper).
package com.cydevia.cluster;

import com.cydevia.cluster.info.ClustersInfo;
import com.cydevia.cluster.store.ClusterStore;

import org.jetbrains.annotations.NotNull;

public interface ClusterService {

    /** True when this server is a cluster node (system property com.cydevia.cluster.id is set). */
    boolean isCluster();

    @NotNull ClustersInfo info();

    @NotNull ClusterStore store();
}
