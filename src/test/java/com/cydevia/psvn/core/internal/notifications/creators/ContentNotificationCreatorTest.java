/*
 * Creates comments, attachments and work records on work items through the data store and checks
 * who is told: the assignee, comment-thread participants and users of linking items. Several
 * targets share the workitem-commented event. The one filtered on status:closed never fires,
 * because workItem() creates open items, so carol never gets 'closed one commented'. Each test
 * drains sent() after its setup, so only the action under test is counted.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Comments, attachments and work records, announced against their work item. */
public class ContentNotificationCreatorTest {
    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        targets("<workitem-commented subject='$WI_ID$ commented by $WI_BY_NAME$'><current-assignee/></workitem-commented>"
                + "<workitem-commented filter='status:closed' subject='closed one commented'><single-user user-id='carol'/></workitem-commented>"
                + "<workitem-commented subject='$WI_ID$ thread'><comment-thread-participant/></workitem-commented>"
                + "<workitem-comment-removed subject='$WI_ID$ comment removed'><current-assignee/></workitem-comment-removed>"
                + "<workitem-attachment-added subject='$WI_ID$ +att'><current-assignee/></workitem-attachment-added>"
                + "<workitem-attachment-updated subject='$WI_ID$ ~att'><current-assignee/></workitem-attachment-updated>"
                + "<workitem-attachment-removed subject='$WI_ID$ -att'><current-assignee/></workitem-attachment-removed>"
                + "<workitem-workrecord-added subject='$WI_ID$ +wr'><current-assignee/></workitem-workrecord-added>"
                + "<workitem-workrecord-removed subject='$WI_ID$ -wr'><current-assignee/></workitem-workrecord-removed>"
                + "<linked-workitem-updated subject='$WI_ID$ linked item changed'><single-user user-id='carol'/></linked-workitem-updated>");
    }

    /**
     * Open item authored by alice and assigned to bob, so current-assignee resolves to bob.
     */
    private static IPObject workItem(String id) {
        return ds.create("alice", "WorkItem", "P", id, "title", "Item " + id, "status", EnumOption.of("status", "open", "Open"),
                "author", user("alice"), "assignees", List.of(user("bob")));
    }

    @Test
    public void commentAddedAndRemovedReachTheAssigneeOnlyWhereTheFilterMatches() {
        IPObject wi = workItem("WI-10");
        sent();
        IPObject comment = ds.create("carol", "Comment", "P", "C-10", "workItem", wi, "author", user("carol"), "text", "Hi");
        // bob gets it as assignee and carol as the only thread participant. $WI_BY_NAME$ renders
        // as the upper-case name.
        assertEquals(List.of("WI-10 commented by CAROL -> bob@localhost", "WI-10 thread -> carol@localhost"), sent());
        ds.create("alice", "Comment", "P", "C-11", "workItem", wi, "author", user("alice"), "parentComment", comment);
        // The reply joins carol's thread, so alice and carol are both participants, and the
        // filtered target still stays silent.
        assertEquals(List.of("WI-10 commented by ALICE -> bob@localhost", "WI-10 thread -> alice@localhost",
                "WI-10 thread -> carol@localhost"), sent());
        ds.delete("carol", comment);
        // Removal has only the assignee target, so thread participants hear nothing.
        assertEquals(List.of("WI-10 comment removed -> bob@localhost"), sent());
    }

    @Test
    public void attachmentAddedUpdatedRemoved() {
        IPObject wi = workItem("WI-11");
        sent();
        IPObject att = ds.create("alice", "Attachment", "P", "A-11", "workItem", wi, "fileName", "a.txt");
        assertEquals(List.of("WI-11 +att -> bob@localhost"), sent());
        // Renaming the attachment counts as one update, not a removal plus an addition.
        att = ds.update("alice", att, "fileName", "b.txt");
        assertEquals(List.of("WI-11 ~att -> bob@localhost"), sent());
        ds.delete("alice", att);
        assertEquals(List.of("WI-11 -att -> bob@localhost"), sent());
    }

    @Test
    public void workRecordAddedAndRemovedAlsoReachTheUsersOfLinkingItems() {
        IPObject wi = workItem("WI-12");
        // WI-13 links to WI-12, so a change to WI-12's work records also raises
        // linked-workitem-updated, whose subject names WI-12.
        ds.create("alice", "WorkItem", "P", "WI-13", "title", "Linker", "linkedWorkItems",
                List.of(ILinkedWorkItemStruct.of((IWorkItem) wi, EnumOption.of("linkrole", "relates_to", "relates to"))));
        sent();
        // As the host stores it: the work item lists its work records.
        IPObject[] wr = new IPObject[1];
        // Creating the record and listing it on the work item happen in one commit by bob.
        ds.commit("bob", "log work", tx -> tx.update(wi, "workRecords", List.of(wr[0] = tx.create("WorkRecord", "P", "R-12", "workItem", wi))));
        // Compared as sets, so the order of the two messages does not matter.
        assertEquals(Set.of("WI-12 +wr -> bob@localhost", "WI-12 linked item changed -> carol@localhost"), new HashSet<String>(sent()));
        // Deleting the record and clearing the list in one commit yields a single removal message.
        ds.commit("bob", "drop work", tx -> {
            tx.delete(wr[0]);
            tx.update(wi, "workRecords", List.of());
        });
        assertEquals(Set.of("WI-12 -wr -> bob@localhost", "WI-12 linked item changed -> carol@localhost"), new HashSet<String>(sent()));
    }
}
