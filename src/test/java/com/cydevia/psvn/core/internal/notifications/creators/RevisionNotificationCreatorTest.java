/*
 * Checks that a commit whose message names work items sends revision-linked for each existing item
 * it names. The commit by carol names WI-20, P/WI-21 and WI-99, and only the first two are
 * announced. So both the bare id and the project-qualified form are recognised, an id with no work
 * item is skipped, and WI-22, which is not named, gets nothing.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.mails;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.Mail;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A commit names work items in its message: each of them gets "revision-linked". */
public class RevisionNotificationCreatorTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        targets("<revision-linked subject='$WI_ID$ linked'><current-assignee/></revision-linked>");
    }

    @Test
    public void eachWorkItemNamedInTheMessageIsAnnounced() {
        for (String id : new String[] {"WI-20", "WI-21", "WI-22"}) {
            ds.create("alice", "WorkItem", "P", id, "title", id, "assignees", List.of(user("bob")));
        }
        // Drains the mails from the setup.
        mails();
        // The commit returns its revision number, which the body check below uses.
        int rev = ds.commit("carol", "Fixes WI-20, P/WI-21 and WI-99", tx -> tx.create("File", null, "Main.java"));
        List<Mail> mails = mails();
        assertEquals(2, mails.size());
        for (Mail mail : mails) {
            assertEquals("bob@localhost", mail.to());
            assertTrue(mail.subject(), mail.subject().matches("WI-2[01] linked"));
            // The body lists the new revision under linkedRevisions with a plus sign.
            assertTrue(mail.body(), mail.body().contains("linkedRevisions: +" + rev));
        }
    }
}
