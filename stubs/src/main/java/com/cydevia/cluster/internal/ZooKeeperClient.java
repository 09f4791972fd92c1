// Stand-in for the host platform: ZooKeeper connections and the cluster-node system properties.
package com.cydevia.cluster.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ZooKeeperClient {

    /** Persistent node per cluster; live nodes are ephemeral children of {@code <cluster>/nodes}. */
    public static final String CLUSTERS = "/cydevia/clusters";

    private static ZooKeeper shared;

    private ZooKeeperClient() {
    }

    public static @Nullable String clusterId() {
        String id = System.getProperty("com.cydevia.cluster.id");
        return id == null || id.trim().isEmpty() ? null : id.trim();
    }

    public static @NotNull String nodeId() {
        String id = System.getProperty("com.cydevia.cluster.nodeId");
        if (id != null && !id.trim().isEmpty()) {
            return id.trim();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** The client of this node, connected on first use to com.cydevia.zookeeper.connection. */
    public static synchronized @NotNull ZooKeeper shared() {
        if (shared == null) {
            String connection = System.getProperty("com.cydevia.zookeeper.connection", "localhost:2181");
            try {
                shared = connect(connection);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return shared;
    }

    public static synchronized void closeShared() throws InterruptedException {
        if (shared != null) {
            shared.close();
            shared = null;
        }
    }

    /** Connects and waits until the session is established. */
    public static @NotNull ZooKeeper connect(@NotNull String connection) throws IOException {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connection, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        try {
            if (!connected.await(15000, TimeUnit.MILLISECONDS)) {
                zk.close();
                throw new IOException("Cannot connect to ZooKeeper at " + connection);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while connecting to ZooKeeper at " + connection, e);
        }
        return zk;
    }

    /** Creates the persistent path with its missing parents. */
    public static void ensurePath(@NotNull ZooKeeper zk, @NotNull String path) throws KeeperException, InterruptedException {
        int i = 0;
        while (i >= 0) {
            i = path.indexOf('/', i + 1);
            String part = i < 0 ? path : path.substring(0, i);
            if (zk.exists(part, false) == null) {
                try {
                    zk.create(part, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // created meanwhile by another client
                }
            }
        }
    }
}
