// Stand-in for the host platform: data shared by the nodes of a cluster, kept in ZooKeeper.
package com.cydevia.cluster.store;

import com.cydevia.cluster.internal.ZooKeeperClient;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.function.Supplier;

import org.apache.zookeeper.ZooKeeper;
import org.jetbrains.annotations.NotNull;

public class ClusterStore {

    private final Supplier<ZooKeeper> zk;

    public ClusterStore(@NotNull Supplier<ZooKeeper> zk) {
        this.zk = zk;
    }

    public @NotNull Locations location() {
        return new Locations();
    }

    /** A map kept under the ZooKeeper path that the location names. */
    public @NotNull <T> ClusterMapStore<T> createMapStore(@NotNull ILocation location) {
        return new ClusterMapStore<>(zk, location.getLocationPath());
    }

    /** ZooKeeper locations of the store. */
    public static class Locations {
        public @NotNull ClusterLocation cluster(@NotNull String clusterId) {
            return new ClusterLocation(ZooKeeperClient.CLUSTERS + "/" + clusterId);
        }
    }

    public static class ClusterLocation {
        private final String path;

        ClusterLocation(String path) {
            this.path = path;
        }

        public @NotNull ILocation buildsNotifications() {
            return Location.getLocation("zookeeper", path + "/builds-notifications", null);
        }
    }
}
