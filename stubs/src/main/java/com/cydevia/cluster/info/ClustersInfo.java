// Stand-in for the host platform: clusters and nodes read from ZooKeeper.
package com.cydevia.cluster.info;

import com.cydevia.cluster.internal.ZooKeeperClient;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClustersInfo {

    private final Supplier<ZooKeeper> zk;
    private final String clusterId;
    private final String nodeId;

    /** clusterId/nodeId name this server when it is a cluster node, else null. */
    public ClustersInfo(@NotNull Supplier<ZooKeeper> zk, @Nullable String clusterId, @Nullable String nodeId) {
        this.zk = zk;
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    /** All clusters known to ZooKeeper, sorted by id; only those with live nodes when activeOnly. */
    public @NotNull List<ClusterInfo> getClusters(boolean activeOnly) {
        List<ClusterInfo> result = new ArrayList<>();
        for (String id : children(ZooKeeperClient.CLUSTERS)) {
            ClusterInfo cluster = readCluster(id);
            if (!activeOnly || cluster.isActive()) {
                result.add(cluster);
            }
        }
        return result;
    }

    /** The cluster of this node. */
    public @NotNull ClusterInfo getCluster() {
        return readCluster(thisClusterId());
    }

    public @NotNull NodeInfo getThisNode() {
        for (NodeInfo node : getCluster().getNodes()) {
            if (node.getNodeId().equals(nodeId)) {
                return node;
            }
        }
        throw new IllegalStateException("Node " + nodeId + " is not registered in cluster " + clusterId);
    }

    private String thisClusterId() {
        if (clusterId == null) {
            throw new IllegalStateException("This server is not a cluster node");
        }
        return clusterId;
    }

    private ClusterInfo readCluster(String id) {
        String path = ZooKeeperClient.CLUSTERS + "/" + id + "/nodes";
        List<NodeInfo> nodes = new ArrayList<>();
        for (String node : children(path)) {
            try {
                Properties p = new Properties();
                p.load(new StringReader(new String(zk.get().getData(path + "/" + node, false, null), StandardCharsets.UTF_8)));
                String started = p.getProperty("started");
                nodes.add(new NodeInfo(id, node, p.getProperty("host"), started == null ? null : new Date(Long.parseLong(started))));
            } catch (KeeperException.NoNodeException e) {
                // the node left meanwhile
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + path + "/" + node, e);
            }
        }
        return new ClusterInfo(id, nodes);
    }

    private List<String> children(String path) {
        try {
            List<String> children = new ArrayList<>(zk.get().getChildren(path, false));
            Collections.sort(children);
            return children;
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (KeeperException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while reading " + path, e);
        }
    }
}
