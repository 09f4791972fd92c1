// Stand-in for the host platform: a map kept in ZooKeeper, one persistent znode per key.
package com.cydevia.cluster.store;

import com.cydevia.cluster.internal.ZooKeeperClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterMapStore<T> {

    private static final Logger log = Logger.getLogger(ClusterMapStore.class);

    private final Supplier<ZooKeeper> zk;
    private final String path;
    private ScheduledExecutorService cleaner;

    public ClusterMapStore(@NotNull Supplier<ZooKeeper> zk, @NotNull String path) {
        this.zk = zk;
        this.path = path;
    }

    /** Stores the entry unless the key is present, in the whole cluster; true when this call stored it. */
    public boolean tryPut(@NotNull String key, @Nullable T value) {
        byte[] data = value == null ? new byte[0] : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        try {
            ZooKeeperClient.ensurePath(zk.get(), path);
            zk.get().create(keyPath(key), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        } catch (KeeperException e) {
            throw new IllegalStateException("Cannot store " + key + " in " + path, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while storing " + key, e);
        }
    }

    /** Every period, removes the entries created more than maxAge ago. */
    public synchronized void setAutoCleanupEntries(long period, long maxAge, @NotNull TimeUnit unit) {
        if (cleaner != null) {
            cleaner.shutdownNow();
        }
        cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ClusterMapStore cleanup " + path);
            t.setDaemon(true);
            return t;
        });
        long maxAgeMillis = unit.toMillis(maxAge);
        cleaner.scheduleAtFixedRate(() -> removeOlderThan(maxAgeMillis), period, period, unit);
    }

    private void removeOlderThan(long maxAgeMillis) {
        try {
            long now = System.currentTimeMillis();
            for (String child : zk.get().getChildren(path, false)) {
                Stat stat = zk.get().exists(path + "/" + child, false);
                if (stat != null && now - stat.getCtime() > maxAgeMillis) {
                    zk.get().delete(path + "/" + child, -1);
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // nothing stored yet, or removed meanwhile
        } catch (Exception e) {
            log.warn("Cleanup of " + path + " failed", e);
        }
    }

    private String keyPath(String key) {
        return path + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8);
    }
}
