/*
 * Boots the full application once on its own thread in start and waits for data preloading to
 * finish. The tests then check that running server: status file, log messages, startup estimate,
 * password masking, System.err routing and preloading. Each log event reaches logged through the
 * appender from capture, and find searches that list. Methods run in name order, so z_ stops the
 * server through the control port last, then checks the exit code and the stored startup times.
 */
package com.cydevia.psvn.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.CustomFieldsService;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.internal.InMemoryDataService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.launcher.internal.data.PreLoadDataService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** One server start as a user runs it, then its stop through the control port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CydeviaSVNApplicationTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared with CydeviaSVNApplicationRefusalTest, which adds its own appender for this list
     * through capture.
     */
    static final List<LoggingEvent> logged = Collections.synchronizedList(new ArrayList<LoggingEvent>());
    private static File workDir;
    private static File workspace;
    private static int port;
    private static Thread main;
    /**
     * A one-element array, so the main thread's lambda can store the exit code; -1 means run has
     * not returned.
     */
    private static final int[] exit = {-1};

    static void capture() {
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    static LoggingEvent find(String text, long timeoutMillis) throws InterruptedException {
        // Scans the events, then sleeps 100 ms and scans again until the deadline, returning null
        // on no match. A timeout of 0 scans once, or twice if the clock has not passed end after
        // the first scan.
        for (long end = System.currentTimeMillis() + timeoutMillis; ; Thread.sleep(100)) {
            // The lock is held during the scan so the appender cannot add to the list meanwhile.
            synchronized (logged) {
                for (LoggingEvent event : logged) {
                    if (event.getRenderedMessage().contains(text)) {
                        return event;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String status(File dir) throws Exception {
        // The application's current status text is dir/status.txt, trimmed.
        return new String(Files.readAllBytes(new File(dir, "status.txt").toPath()), StandardCharsets.UTF_8).trim();
    }

    @BeforeClass
    public static void start() throws Exception {
        workDir = tmp.newFolder("work");
        workspace = tmp.newFolder("workspace");
        port = freePort();
        System.setProperty("workDir", workDir.getPath());
        System.setProperty("com.cydevia.workspace", workspace.getPath());
        System.setProperty("com.cydevia.home", tmp.newFolder("home").getPath());
        System.setProperty("com.cydevia.repository", tmp.newFolder("repo").getPath());
        System.setProperty("controlPort", String.valueOf(port));
        System.setProperty("controlHostname", "localhost");
        // Test d checks that this value shows up only masked in the logged system properties.
        System.setProperty("db.Password", "secret");
        // Stored reindex starts take 5 s per revision, the others 3 s.
        Files.write(new File(workspace, "startups.properties").toPath(),
                "1=10.0,2,true\n2=20.0,4,true\n3=3.0,1,false\n".getBytes(StandardCharsets.ISO_8859_1));
        // The appender is added before the main thread starts, so every start message is caught.
        capture();
        // Lets debug-level messages of PreLoadDataService through to the appender.
        Logger.getLogger("com.cydevia.psvn.launcher.internal.data.PreLoadDataService").setLevel(Level.DEBUG);
        // run's exit code goes into exit[0]; a checked exception is rethrown unchecked on this
        // thread.
        main = new Thread(() -> {
            try {
                exit[0] = new CydeviaSVNApplication().run(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        main.start();
        // Waits up to 60 s; the result is checked in test a.
        find("Preloading data FINISHED", 60000);
    }

    @Test
    public void a_startReachesStartedOK() throws Exception {
        assertEquals("Started OK", status(workDir));
        assertTrue(find("Cydevia starting, please wait!", 0) != null);
        assertTrue(find("Server start mode: reindex", 0) != null);
        assertTrue(find("Platform boot finished", 0) != null);
        assertTrue(find("Cydevia started: ", 0) != null);
        assertTrue(find("Preloading data FINISHED", 0) != null);
        // After a start, workDir holds repos.properties.
        assertTrue(new File(workDir, "repos.properties").isFile());
    }

    @Test
    public void b_startupIsEstimatedFromStoredTimes() throws Exception {
        int revision = Integer.parseInt(PlatformContext.getPlatform().lookupService(IRepositoryService.class)
                .getReadOnlyConnection("default").getCurrentRepositoryState());
        // The expected estimate depends on the current revision: revision 1 gives 3 s, revision 0
        // gives 5 × 1 = 5 s, and revision 2 gives 10 s. The log text has two spaces after the
        // colon.
        int expected = revision == 1 ? 3 : 5 * Math.max(revision, 1);
        assertTrue(find("Cydevia startup estimation:  [ TIME " + expected + " s. ]", 0) != null);
    }

    @Test
    public void d_systemPropertiesHidePasswords() throws Exception {
        assertTrue(find("db.Password = **PASSWORD**HIDDEN**", 0) != null);
        // The plain password value must never appear after "=" in the log.
        assertTrue(find("= secret", 0) == null);
    }

    @Test
    public void e_systemErrGoesToTheLogAtWarn() throws Exception {
        // Written straight to System.err; the application routes it into log4j at WARN.
        System.err.println("written to System.err");
        assertEquals(Level.WARN, find("written to System.err", 0).getLevel());
    }

    @Test
    public void f_preloadRunsOverTheStandInData() throws Exception {
        // The data service is cast to InMemoryDataService, so the test can create objects
        // directly.
        InMemoryDataService ds = (InMemoryDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        ds.create("admin", "User", null, "alice", "name", "Alice");
        ds.create("admin", "Project", "P", "P", "name", "Project P");
        EnumOption bug = EnumOption.of("type", "bug", "Bug");
        // A work item of type bug with a severity value; then severity on bug items in context P
        // is defined as a list of the severity enum.
        ds.create("admin", "WorkItem", "P", "WI-1", "type", bug, "severity", EnumOption.of("severity", "major", "Major"));
        ((CustomFieldsService) ds.getCustomFieldsService()).define("WorkItem", ContextId.getContextId("P"), bug, "severity",
                TypeFactory.getInstance().getListType(TypeFactory.getInstance().getEnumType("severity")));
        // Cleared so that find sees only this preload run, not the one from start.
        logged.clear();
        new PreLoadDataService().start();
        assertTrue(find("Preloading data FINISHED", 20000) != null);
        assertTrue(find("number of users is 1", 0) != null);
        assertTrue(find("number of contexts is 2", 0) != null);
        assertTrue(find("loading for context: default/P", 0) != null);
        // The calendar preload is skipped because the product is not activated.
        assertTrue(find("skipping preloading of user calendars (product not activated)", 0) != null);
        // No object failed to load.
        assertTrue(find("cannot load", 0) == null);
    }

    @Test
    public void g_preloadCanBeSkippedOrRunTheOldWay() throws Exception {
        logged.clear();
        // With skip.data.preloading set, the service only logs that preloading was skipped.
        System.setProperty("skip.data.preloading", "true");
        new PreLoadDataService().start();
        assertTrue(find("Preloading data skipped", 5000) != null);
        System.clearProperty("skip.data.preloading");
        // use.old.data.preloading makes the preload take the older path and say so in the log.
        System.setProperty("use.old.data.preloading", "true");
        new PreLoadDataService().start();
        assertTrue(find("Preloading data FINISHED", 20000) != null);
        assertTrue(find("Using old data preloading", 0) != null);
        // Each property is cleared, so later starts of the service preload the usual way.
        System.clearProperty("use.old.data.preloading");
    }

    @Test
    public void z_shutdownThroughTheControlPort() throws Exception {
        try (Socket socket = new Socket("localhost", port); OutputStream out = socket.getOutputStream()) {
            out.write("shutdown\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            // Reads one byte, so the socket stays open until the server answers.
            in.read();
        }
        // Waits up to 30 s for the application thread to finish shutting down.
        main.join(30000);
        assertEquals(0, exit[0]);
        assertTrue(status(workDir).startsWith("Shut down by the command"));
        assertTrue(find("Index database shut down", 0) != null);
        assertTrue(find("System was shut down", 0) != null);
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(new File(workspace, "startups.properties").toPath())) {
            stored.load(in);
        }
        // start wrote three lines to startups.properties, and a fourth entry is expected after
        // this run.
        assertEquals(4, stored.size());
        assertFalse(main.isAlive());
    }
}
