// Stand-in for the host platform: ClusterService on the shared ZooKeeper client of this node.
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClustersInfo;
import com.cydevia.cluster.store.ClusterStore;

import org.jetbrains.annotations.NotNull;

public class ClusterServiceImpl implements ClusterService, AutoCloseable {

    @Override
    public boolean isCluster() {
        return ZooKeeperClient.clusterId() != null;
    }

    @Override
    public @NotNull ClustersInfo info() {
        return new ClustersInfo(ZooKeeperClient::shared, ZooKeeperClient.clusterId(), ZooKeeperClient.nodeId());
    }

    @Override
    public @NotNull ClusterStore store() {
        return new ClusterStore(ZooKeeperClient::shared);
    }

    /** Closes this node's ZooKeeper session at platform shutdown, so its node leaves the cluster at once. */
    @Override
    public void close() throws InterruptedException {
        ZooKeeperClient.closeShared();
    }
}
