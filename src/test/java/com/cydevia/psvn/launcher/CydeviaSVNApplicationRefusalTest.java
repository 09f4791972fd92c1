/*
 * Starts CydeviaSVNApplication under conditions the platform refuses and checks the exit code 33,
 * the status text and the log, then the monitoring abort switch and the start mode. The methods
 * run in name order and share system properties: a uses a plain file as workDir, b sets a real
 * workDir and a disk-space minimum that c still relies on before clearing it, and d uses the
 * workDir from b. capture adds an appender that feeds the log list of CydeviaSVNApplicationTest,
 * which find searches.
 */
package com.cydevia.psvn.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.psvn.launcher.internal.platform.PlatformService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Starts that the platform refuses end with 33; the abort switch and the start mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CydeviaSVNApplicationRefusalTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void properties() throws Exception {
        System.setProperty("com.cydevia.workspace", tmp.newFolder("workspace").getPath());
        System.setProperty("com.cydevia.repository", tmp.newFolder("repo").getPath());
        // The control service gets a free port from CydeviaSVNApplicationTest.
        System.setProperty("controlPort", String.valueOf(CydeviaSVNApplicationTest.freePort()));
        System.setProperty("controlHostname", "localhost");
        CydeviaSVNApplicationTest.capture();
    }

    @AfterClass
    public static void releaseShutdownHooks() {
        if (PlatformContext.isInitialized()) {
            PlatformContext.getPlatform().lookupService(IShutdownService.class).shutdown("test finished");
        }
    }

    @Test
    public void a_unusableWorkDirIsAStartupException() throws Exception {
        // A plain file where a folder is expected, so the work directory is unusable.
        File file = tmp.newFile("not-a-folder");
        File statusFile = new File(tmp.getRoot(), "status.txt");
        System.setProperty("workDir", file.getPath());
        System.setProperty("com.cydevia.statusFile", statusFile.getPath());
        // The refused start returns 33 before the platform is initialized, and its reason goes to
        // the file named by com.cydevia.statusFile.
        assertEquals(33, new CydeviaSVNApplication().run(null));
        assertTrue(new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8).contains("is not a writable folder"));
        assertFalse(PlatformContext.isInitialized());
        // Cleared so that later starts write status.txt into workDir, where b reads it.
        System.clearProperty("com.cydevia.statusFile");
    }

    @Test
    public void b_fatalPrebootAuditEndsWith33() throws Exception {
        File workDir = tmp.newFolder("work");
        System.setProperty("workDir", workDir.getPath());
        // A minimum of Long.MAX_VALUE / 2 MB free space is more than any disk has, so the pre-boot
        // audit reports a fatal failure.
        System.setProperty("com.cydevia.monitoring.minFreeDiskSpaceMB", String.valueOf(Long.MAX_VALUE / 2));
        assertEquals(33, new CydeviaSVNApplication().run(null));
        assertTrue(CydeviaSVNApplicationTest.find("Fatal failure was reported from pre-boot system audit", 0) != null);
        // The status stays "Starting" because the start stopped during pre-boot.
        assertEquals("Starting", CydeviaSVNApplicationTest.status(workDir));
    }

    @Test
    public void c_abortSwitchLetsAFatalAuditPass() {
        // The disk-space minimum from b is still set, so the post-boot actions report failure.
        assertFalse(PlatformService.executeMonitoringActions(IAction.Stage.POSTBOOT));
        System.setProperty("cydevia.startup.disable.monitoring.abort", "true");
        // With the abort switch set, the same failing actions return true.
        assertTrue(PlatformService.executeMonitoringActions(IAction.Stage.POSTBOOT));
        System.clearProperty("com.cydevia.monitoring.minFreeDiskSpaceMB");
        System.clearProperty("cydevia.startup.disable.monitoring.abort");
        // With both properties cleared, the pre-boot actions pass.
        assertTrue(PlatformService.executeMonitoringActions(IAction.Stage.PREBOOT));
    }

    @Test
    public void d_startModeFollowsTheData() throws Exception {
        CydeviaSVNApplication application = new CydeviaSVNApplication();
        // With no repos.properties in workDir, the start mode is reindex.
        new File(System.getProperty("workDir"), "repos.properties").delete();
        assertEquals("reindex", application.getServerStartMode());
        System.setProperty("com.cydevia.platform.sql.synchronousHistoryCreation", "true");
        assertEquals("reindex (+ synchronous creation of historical database)", application.getServerStartMode());
        // Once repos.properties has an entry the mode is "normal", and the synchronous-history
        // suffix is gone even though its property is still set.
        Files.write(new File(System.getProperty("workDir"), "repos.properties").toPath(), "default=1\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("normal", application.getServerStartMode());
    }
}
