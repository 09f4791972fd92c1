/*
 * Points the UI bundle at an empty folder to check that only the application needing webapp/ria
 * fails to register while the others still answer over AJP. It also checks that multi-instance
 * mode without local instances is logged as unsupported, and that no instance is started or
 * stopped.
 */
package com.cydevia.psvn.launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CoordinatorWebappFailureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The UI bundle has no webapp/ria: that failure is logged, the other web apps answer; local instances disabled is logged. */
    @Test
    public void logsWebappThatCannotBeRegisteredAndDisabledLocalInstances() throws Exception {
        CoordinatorRun c = new CoordinatorRun(tmp.getRoot(), "a");
        System.setProperty("com.cydevia.bundle.com.cydevia.alm.ui", tmp.newFolder("ui").getPath());
        // enableLocalInstances is not set in this test, which leads to the unsupported-setup
        // message.
        System.setProperty("multi-instance.enabled", "true");
        c.start();
        c.awaitLog("Multi-instance setup with local instances is no longer supported");
        assertTrue(c.logged("Registering web application cydevia/ria in Tomcat failed."));
        assertFalse(c.logged("Registering web application cydevia in Tomcat failed."));
        assertTrue(CoordinatorRun.ajpGet(c.ajpPort, "/cydevia/monitoring/").startsWith("200\n"));
        // The ria path never got registered, so Tomcat answers 404.
        assertEquals("404", CoordinatorRun.ajpGet(c.ajpPort, "/cydevia/ria/").split("\n")[0]);
        assertTrue(CoordinatorRun.send(c.controlPort, "shutdown").startsWith("Shutting down"));
        assertEquals(0, c.awaitExit());
        // "Would st" covers both "Would start" and "Would stop".
        assertFalse(c.logged("Would st"));
    }
}
