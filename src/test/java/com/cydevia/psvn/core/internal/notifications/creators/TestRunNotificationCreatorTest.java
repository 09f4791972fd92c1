/*
 * Walks test runs through their life and checks which of the four events each change raises.
 * Creating a run counts as a status change, setting finishedOn raises testrun-finished, and other
 * field changes raise only testrun-updated. status() builds a status option whose name is the
 * upper-cased id, which is what $TESTRUN_STATUS$ and the status-changed subject show.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Test runs: finished, status changed, updated, deleted. */
public class TestRunNotificationCreatorTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        targets("<testrun-finished subject='$TESTRUN_EVENT_NAME$ $TESTRUN_ID$ ($TESTRUN_LABEL$, $TESTRUN_GROUP_ID$)'><current-author/></testrun-finished>"
                + "<testrun-status-changed subject='$TESTRUN_EVENT_NAME$'><single-user user-id='bob'/></testrun-status-changed>"
                + "<testrun-updated subject='$TESTRUN_ID$ updated, $TESTRUN_STATUS$'><single-user user-id='bob'/></testrun-updated>"
                + "<testrun-deleted subject='$TESTRUN_EVENT_NAME$ $TESTRUN_ID$'><single-user user-id='bob'/></testrun-deleted>");
    }

    private static EnumOption status(String id) {
        return EnumOption.of("testrun-status", id, id.toUpperCase());
    }

    @Test
    public void runLife() {
        IPObject run = ds.create("alice", "TestRun", "P", "TR-1", "label", "Nightly", "groupId", "G1", "author", user("alice"),
                "status", status("open"));
        // Creation raises status-changed but not updated.
        assertEquals(List.of("Test run status changed to OPEN -> bob@localhost"), sent());
        run = ds.update("alice", run, "status", status("passed"), "finishedOn", new Date());
        // Status and finishedOn in one update give three messages. The finished subject reads
        // status, id, label and group.
        assertEquals(List.of("TR-1 updated, PASSED -> bob@localhost", "Test run finished: PASSED TR-1 (Nightly, G1) -> alice@localhost",
                "Test run status changed to PASSED -> bob@localhost"), sent());
        run = ds.update("alice", run, "label", "Nightly 2");
        // A label change raises only updated.
        assertEquals(List.of("TR-1 updated, PASSED -> bob@localhost"), sent());
        run = ds.update("alice", run, "finishedOn", null);
        // Clearing finishedOn is a plain update, not a finish.
        assertEquals(List.of("TR-1 updated, PASSED -> bob@localhost"), sent());
        ds.delete("alice", run);
        assertEquals(List.of("Test run deleted TR-1 -> bob@localhost"), sent());
    }

    @Test
    public void aRunCreatedFinishedIsAlsoAnnouncedAsFinished() {
        ds.create("alice", "TestRun", "P", "TR-2", "label", "Import", "author", user("alice"), "status", status("failed"), "finishedOn", new Date());
        // A run created already finished sends finished and status-changed but not updated. The
        // missing group id renders empty inside the brackets.
        assertEquals(List.of("Test run finished: FAILED TR-2 (Import, ) -> alice@localhost", "Test run status changed to FAILED -> bob@localhost"), sent());
    }
}
