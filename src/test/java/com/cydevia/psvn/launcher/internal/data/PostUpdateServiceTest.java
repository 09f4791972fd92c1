/*
 * Checks what PostUpdateService.start does with the mark file workDir/update, by capturing every
 * rendered log4j message through an appender on the root logger. The tests run in name order:
 * markFile…, then schedulerDown…, then withoutMarkFile…. The order matters because schedulerDown…
 * closes the job scheduler service that markFile… needs to be running. With the file, caches are
 * cleared, an index refresh job is logged and the file is deleted; with the scheduler closed, the
 * failure is logged and the file is still deleted.
 */
package com.cydevia.psvn.launcher.internal.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.hivemind.EclipseHiveMindPlatform;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Post-update actions on the mark file <workDir>/update. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PostUpdateServiceTest {
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because the appender can be called from job threads while a test reads or
     * clears the list.
     */
    private static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keeps only the rendered message text; requiresLayout returns false, so no layout is needed.
     */
    private static final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            logged.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };
    /**
     * The path of the mark file that each test creates and then expects start to remove.
     */
    private static File mark;

    @BeforeClass
    public static void platform() throws Exception {
        System.setProperty("workDir", tmp.newFolder("work").getPath());
        mark = new File(System.getProperty("workDir"), "update");
        PlatformContext.initPlatform(new EclipseHiveMindPlatform());
        Logger.getRootLogger().addAppender(appender);
    }

    @AfterClass
    public static void stop() {
        Logger.getRootLogger().removeAppender(appender);
    }

    /**
     * Polls up to 50 times, 100 ms apart, which is about five seconds. It matches by substring,
     * and the list is locked while iterating because a synchronized list needs that for iteration.
     */
    private static boolean waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            synchronized (logged) {
                for (String line : logged) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void withoutMarkFileNothingHappens() throws Exception {
        logged.clear();
        new PostUpdateService().start();
        // contains matches whole messages only, so this checks that no message equals "Update
        // detected" exactly.
        assertFalse(logged.contains("Update detected"));
    }

    @Test
    public void markFileClearsCachesRunsIndexRefresherAndIsDeleted() throws Exception {
        // The result is ignored; the call only looks up the scheduler service and touches it
        // before start runs.
        PlatformContext.getPlatform().lookupService(IJobSchedulerService.class).isSchedulerRunning();
        assertTrue(mark.createNewFile());
        logged.clear();
        new PostUpdateService().start();
        assertFalse(mark.exists());
        assertTrue(logged.contains("  - caches cleared"));
        // The job run is logged from the scheduler asynchronously, so it is awaited rather than
        // checked at once.
        assertTrue(waitFor("Job run: index.refresher (Index Refresher) parameters={index=Module,WorkItem,Project,ProjectGroup} on any node"));
    }

    @Test
    public void schedulerDownStillDeletesTheMarkFile() throws Exception {
        ((AutoCloseable) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class)).close();
        // createNewFile returns true only if the previous test's start removed the file.
        assertTrue(mark.createNewFile());
        logged.clear();
        new PostUpdateService().start();
        // Even though the job cannot be started, start must still delete the mark file.
        assertTrue(logged.contains("  - failed to start index refresh background job"));
        assertFalse(mark.exists());
    }
}
