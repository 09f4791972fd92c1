/*
 * Checks user events and work item votes and watches, which are stored on the user and announced
 * against the work item. alice is the target of every user event, while vote and watch events go
 * to all voters or all watchers of the item. The vote test starts by making bob vote for and watch
 * WI-40 and draining what that sends.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Users: created, updated (only when a field changed), deleted; their votes and watches of work items. */
public class UserNotificationCreatorTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        String alice = "<single-user user-id='alice'/>";
        targets("<user-created subject='$USER_EVENT_NAME$: $USER_NAME$'>" + alice + "</user-created>"
                + "<user-updated subject='$USER_EVENT_NAME$: $USER_NAME$'>" + alice + "</user-updated>"
                + "<user-deleted subject='$USER_EVENT_NAME$: $USER_NAME$'>" + alice + "</user-deleted>"
                + "<workitem-vote-added subject='$WI_ID$ +vote'><all-voters/></workitem-vote-added>"
                + "<workitem-vote-removed subject='$WI_ID$ -vote'><all-voters/></workitem-vote-removed>"
                + "<workitem-watcher-added subject='$WI_ID$ +watch'><all-watchers/></workitem-watcher-added>"
                + "<workitem-watcher-removed subject='$WI_ID$ -watch'><all-watchers/></workitem-watcher-removed>");
    }

    @Test
    public void userLife() {
        IPObject frank = ds.create("alice", "User", null, "frank", "name", "Frank", "email", "frank@localhost");
        assertEquals(List.of("User created: Frank -> alice@localhost"), sent());
        frank = ds.update("alice", frank, "name", "Franky");
        // The changed name appears in the subject.
        assertEquals(List.of("User updated: Franky -> alice@localhost"), sent());
        frank = ds.update("alice", frank, "name", "Franky");
        // Setting the same name again is no change, so nothing is sent.
        assertEquals(List.of(), sent());
        ds.delete("alice", frank);
        assertEquals(List.of("User deleted: Franky -> alice@localhost"), sent());
    }

    @Test
    public void votesAndWatchesReachAllVotersAndWatchers() {
        IPObject wi = ds.create("alice", "WorkItem", "P", "WI-40", "title", "Popular");
        ds.update("bob", user("bob"), "votes", List.of(wi), "watches", List.of(wi));
        sent();
        ds.update("carol", user("carol"), "votes", List.of(wi));
        // Both voters, bob and carol, are told.
        assertEquals(List.of("WI-40 +vote -> bob@localhost,carol@localhost"), sent());
        ds.update("carol", user("carol"), "votes", List.of(), "watches", List.of(wi));
        // One update that removes a vote and adds a watch sends both events. carol still gets
        // -vote although she no longer votes.
        assertEquals(List.of("WI-40 +watch -> bob@localhost,carol@localhost", "WI-40 -vote -> bob@localhost,carol@localhost"), sent());
        ds.update("bob", user("bob"), "watches", List.of());
        // bob still gets -watch after removing his own watch, alongside carol.
        assertEquals(List.of("WI-40 -watch -> bob@localhost,carol@localhost"), sent());
    }
}
