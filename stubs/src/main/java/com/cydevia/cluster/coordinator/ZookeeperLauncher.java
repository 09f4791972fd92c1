// Stand-in for the host platform: runs ZooKeeper's own standalone server in this process.
package com.cydevia.cluster.coordinator;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.jetbrains.annotations.NotNull;

public class ZookeeperLauncher {

    private static final Logger log = Logger.getLogger(ZookeeperLauncher.class);

    private long tickTime = ZooKeeperServer.DEFAULT_TICK_TIME;
    private int clientPort = 2181;
    private File dataDir;
    private ServerCnxnFactory factory;

    public void setTickTime(long tickTime) {
        this.tickTime = tickTime;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public void setDataDir(@NotNull File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts serving on the client port; snapshots and transaction logs go to the data dir. */
    public void start() {
        try {
            ZooKeeperServer server = new ZooKeeperServer(dataDir, dataDir, (int) tickTime);
            factory = ServerCnxnFactory.createFactory(new InetSocketAddress(clientPort), 0);
            factory.startup(server);
            log.info("ZooKeeper serving on port " + clientPort + " (data: " + dataDir + ")");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start ZooKeeper on port " + clientPort + ": " + e.getMessage(), e);
        }
    }
}
