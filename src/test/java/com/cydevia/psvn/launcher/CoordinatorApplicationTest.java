/*
 * Runs the whole coordinator in this JVM from start to shutdown. Instances listed in
 * autostart.instances start, a node registered through the embedded ZooKeeper shows up in the
 * coordinator's cluster data and on its pages over AJP, and the shutdown command stops every
 * instance and Tomcat. The extra system properties are set after the CoordinatorRun constructor
 * and before start, so the run sees them.
 */
package com.cydevia.psvn.launcher;

import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.internal.ClusterNodeStartup;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoordinatorApplicationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Start, ZooKeeper, a node of c1 on both pages, instances from autostart.instances, shutdown. */
    @Test
    public void runsClustersPagesAndInstancesUntilShutdown() throws Exception {
        CoordinatorRun c = new CoordinatorRun(tmp.getRoot(), "a", "b", "c");
        System.setProperty("multi-instance.enabled", "true");
        System.setProperty("com.cydevia.clustering.enableLocalInstances", "true");
        // Only a and c are listed, so b must not start, yet at shutdown all three log a stop.
        System.setProperty("autostart.instances", "[a, c]");
        c.start();
        c.awaitLog("Would start instance c");
        assertTrue(c.logged("Would start instance a"));
        assertFalse(c.logged("Would start instance b"));

        // srvr is a ZooKeeper four-letter command; its reply reports a single standalone server.
        assertTrue(CoordinatorRun.send(c.zkPort, "srvr").contains("Mode: standalone"));
        assertTrue(CoordinatorApplication.getInstance().getActiveClusters().isEmpty());

        // These properties point the node at the coordinator's ZooKeeper port, so it registers as
        // node n1 of cluster c1.
        System.setProperty("com.cydevia.cluster.id", "c1");
        System.setProperty("com.cydevia.cluster.nodeId", "n1");
        System.setProperty("com.cydevia.zookeeper.connection", "localhost:" + c.zkPort);
        new ClusterNodeStartup().start();

        List<ClusterInfo> clusters = CoordinatorApplication.getInstance().getActiveClusters();
        assertEquals(1, clusters.size());
        assertEquals("c1", clusters.get(0).getId());
        assertEquals("n1", clusters.get(0).getNodes().get(0).getNodeId());
        assertEquals(1, CoordinatorApplication.getInstance().getMonitoringData().getNodeCount());

        // ajpGet returns "status\nbody", hence the "200\n" prefix checks.
        String entry = CoordinatorRun.ajpGet(c.ajpPort, "/cydevia/");
        assertTrue(entry, entry.startsWith("200\n") && entry.contains("Cluster c1") && entry.contains("Node n1"));
        String monitoring = CoordinatorRun.ajpGet(c.ajpPort, "/cydevia/monitoring/");
        assertTrue(monitoring, monitoring.startsWith("200\n") && monitoring.contains("<td>c1</td><td>active</td>")
                && monitoring.contains("<td>n1</td>"));

        assertTrue(CoordinatorRun.send(c.controlPort, "shutdown").startsWith("Shutting down"));
        assertEquals(0, c.awaitExit());
        for (String instance : new String[] {"a", "b", "c"}) {
            assertTrue(c.logged("Would stop instance " + instance));
        }
        assertTrue(c.logged("Tomcat stopped"));
    }
}
