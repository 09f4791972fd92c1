// Stand-in for the host platform: registers this server as a live (ephemeral) node of its cluster in ZooKeeper.
package com.cydevia.cluster.internal;

import com.cydevia.platform.internal.StartupException;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ClusterNodeStartup {

    private static final Logger log = Logger.getLogger(ClusterNodeStartup.class);

    /** Does nothing unless com.cydevia.cluster.id is set; throws StartupException when the node cannot register. */
    public void start() {
        String clusterId = ZooKeeperClient.clusterId();
        if (clusterId == null) {
            return;
        }
        String nodeId = ZooKeeperClient.nodeId();
        String nodes = ZooKeeperClient.CLUSTERS + "/" + clusterId + "/nodes";
        try {
            ZooKeeper zk = ZooKeeperClient.shared();
            ZooKeeperClient.ensurePath(zk, nodes);
            String data = "host=" + java.net.InetAddress.getLocalHost().getHostName() + "\nstarted=" + System.currentTimeMillis();
            zk.create(nodes + "/" + nodeId, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            log.info("Registered cluster node " + nodeId + " of cluster " + clusterId);
        } catch (KeeperException.NodeExistsException e) {
            throw new StartupException("Cluster node " + nodeId + " is already registered in cluster " + clusterId);
        } catch (Exception e) {
            throw new StartupException("Cannot register cluster node " + nodeId + " of cluster " + clusterId + ": " + e.getMessage());
        }
    }
}
