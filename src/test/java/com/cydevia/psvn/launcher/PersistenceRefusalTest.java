/*
 * Runs the application with a repository folder that does not exist. It checks that run returns 33
 * and that the status read back from workDir names the persistence failure. The properties are set
 * once before the test, so the work folder, the workspace and the control port all point at
 * temporary or free places.
 */
package com.cydevia.psvn.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A persistence that does not start shuts the platform down with exit 33. */
public class PersistenceRefusalTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void properties() throws Exception {
        System.setProperty("workDir", tmp.newFolder("work").getPath());
        System.setProperty("com.cydevia.workspace", tmp.newFolder("workspace").getPath());
        // The file "missing" is never created under the temporary root, so the repository path
        // does not exist when run starts.
        System.setProperty("com.cydevia.repository", new File(tmp.getRoot(), "missing").getPath());
        System.setProperty("controlPort", String.valueOf(CydeviaSVNApplicationTest.freePort()));
        System.setProperty("controlHostname", "localhost");
    }

    @Test
    public void missingRepositoryFolderEndsWith33() throws Exception {
        // A null argument is passed to run; the result is the exit code the application returns.
        assertEquals(33, new CydeviaSVNApplication().run(null));
        assertEquals("Persistence did not start successfully", CydeviaSVNApplicationTest.status(new File(System.getProperty("workDir"))));
    }
}
