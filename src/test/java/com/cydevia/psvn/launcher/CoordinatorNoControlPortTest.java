/*
 * Checks that a run without a controlPort property fails. run throws a NullPointerException, which
 * awaitExit hands back as the cause of an ExecutionException, after ZooKeeper has started but
 * before Tomcat.
 */
package com.cydevia.psvn.launcher;

import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CoordinatorNoControlPortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Without controlPort the run fails before the shutdown service and Tomcat start. */
    @Test
    public void failsWithoutControlPort() throws Exception {
        CoordinatorRun c = new CoordinatorRun(tmp.getRoot());
        // Cleared after the constructor, which had set it to a free port.
        System.clearProperty("controlPort");
        c.start();
        try {
            c.awaitExit();
            fail("run returned");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
        assertTrue(c.logged("Starting zookeeper"));
        assertFalse(c.logged("Starting Tomcat"));
    }
}
