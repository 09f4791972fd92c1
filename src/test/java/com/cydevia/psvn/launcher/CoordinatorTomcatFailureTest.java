/*
 * Holds the AJP port before the coordinator starts to check that a failed Tomcat start is only
 * logged. Instances x and y still start, the control port still accepts shutdown, the run exits
 * with 0, and both instances are stopped.
 */
package com.cydevia.psvn.launcher;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoordinatorTomcatFailureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The AJP port is taken: Tomcat's failure is logged, the coordinator still serves shutdown; all instances start and stop. */
    @Test
    public void keepsRunningWhenTomcatFailsAndStartsAllInstances() throws Exception {
        CoordinatorRun c = new CoordinatorRun(tmp.getRoot(), "x", "y");
        System.setProperty("multi-instance.enabled", "true");
        System.setProperty("com.cydevia.clustering.enableLocalInstances", "true");
        // The port stays bound on loopback for the whole run, so Tomcat cannot get it; the socket
        // closes only after the coordinator has exited.
        try (ServerSocket taken = new ServerSocket(c.ajpPort, 50, InetAddress.getLoopbackAddress())) {
            c.start();
            c.awaitLog("Would start instance y");
            assertTrue(c.logged("Would start instance x"));
            assertTrue(c.logged("Tomcat startup failed"));
            // With Tomcat down, no web application gets registered.
            assertFalse(c.logged("Registering web application"));
            assertTrue(CoordinatorRun.send(c.controlPort, "shutdown").startsWith("Shutting down"));
            assertEquals(0, c.awaitExit());
        }
        assertTrue(c.logged("Would stop instance x"));
        assertTrue(c.logged("Would stop instance y"));
    }
}
