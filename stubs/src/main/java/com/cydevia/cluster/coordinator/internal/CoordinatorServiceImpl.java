// Stand-in for the host platform: the coordinator service, reading clusters from ZooKeeper.
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.CoordinatorService;
import com.cydevia.cluster.info.ClustersInfo;
import com.cydevia.cluster.internal.ZooKeeperClient;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.internal.StartupException;

import java.io.IOException;

import org.apache.zookeeper.ZooKeeper;
import org.jetbrains.annotations.NotNull;

public class CoordinatorServiceImpl implements CoordinatorService {

    private IAnnouncerService announcerService;
    private ZooKeeper zk;

    public void setAnnouncerService(@NotNull IAnnouncerService announcerService) {
        this.announcerService = announcerService;
    }

    /** Connects to ZooKeeper; throws StartupException when it does not answer. */
    public void init(@NotNull String connectionString) {
        try {
            zk = ZooKeeperClient.connect(connectionString);
        } catch (IOException e) {
            throw new StartupException(e.getMessage());
        }
    }

    @Override
    public @NotNull ClustersInfo info() {
        ZooKeeper client = zk;
        return new ClustersInfo(() -> client, null, null);
    }
}
