/*
 * Tests the work item notification path end to end. Each test registers target XML with targets,
 * creates or changes work items through the shared data service ds, and checks the mails that the
 * host's SMTP server caught. sent() gives each mail as "subject -> recipient" and mails() gives
 * the full Mail objects. In these tests each call returns only the mails caught since the previous
 * call, so an assertion sees only the last step's mails. Items are created as alice and updated as
 * bob, and NotificationsTestHost.start runs once before any test.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.mails;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.Mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each work item job from a change committed through the data API to the mails that the local SMTP
 * server receives, with the registered creator, handler, targets and renderer.
 */
public class WorkitemNotificationCreatorTest {
    /**
     * The ids of these options ("open", "waiting" and so on) are what the statusFrom, statusTo and
     * status attributes of the targets match.
     */
    private static final EnumOption OPEN = EnumOption.of("status", "open", "Open");
    private static final EnumOption CLOSED = EnumOption.of("status", "closed", "Closed");
    private static final EnumOption WAITING = EnumOption.of("approval-status", "waiting", "Waiting");
    private static final EnumOption APPROVED = EnumOption.of("approval-status", "approved", "Approved");
    /**
     * Prefix of the default subjects, used by every target that sets no subject attribute.
     */
    private static final String P = "[Cydevia] ";

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
    }

    /**
     * The defaults come first and the extra field/value pairs follow, so create("C-3") gets the
     * title "Item C-3", status open, author alice and type task.
     */
    private static IWorkItem create(String id, Object... fields) {
        List<Object> all = new ArrayList<Object>(Arrays.asList("title", "Item " + id, "status", OPEN, "author", user("alice"),
                "type", EnumOption.of("work-item-type", "task", "Task")));
        all.addAll(Arrays.asList(fields));
        return (IWorkItem) ds.create("alice", "WorkItem", "P", id, all.toArray());
    }

    /**
     * Every update runs as bob, so each mail caused by an update is expected with "[by bob]".
     */
    private static IWorkItem update(IPObject wi, Object... fields) {
        return (IWorkItem) ds.update("bob", wi, fields);
    }

    /**
     * A null role gives a link whose role option is null, not an option with a null id.
     */
    private static ILinkedWorkItemStruct link(IWorkItem wi, String role) {
        return ILinkedWorkItemStruct.of(wi, role == null ? null : EnumOption.of("wi-link-role", role, role));
    }

    @Test
    public void createdWithLinkedPerRole() throws Exception {
        // The linked targets differ only in roles: depends_on, parent plus depends_on, no roles,
        // and parent alone; the created target has its own subject template.
        targets("<workitem-created subject=\"$WI_ID$: $WI_TITLE$ by $WI_BY_NAME$\"><current-assignee/><single-email email=\"qa@localhost\"/>"
                + "</workitem-created><workitem-linked roles=\"depends_on\"><single-email email=\"one@localhost\"/></workitem-linked>"
                + "<workitem-linked roles=\"parent,depends_on\"><single-email email=\"two@localhost\"/></workitem-linked>"
                + "<workitem-linked><single-email email=\"all@localhost\"/></workitem-linked>"
                + "<workitem-linked roles=\"parent\"><single-email email=\"none@localhost\"/></workitem-linked>");
        IWorkItem target = create("C-1");
        IWorkItem roleless = create("C-2");
        // Takes the mails from creating C-1 and C-2, so the next sent() holds only those of C-3.
        mails();
        // The depends_on link matches the one, two and no-roles targets and not the parent-only
        // one; all@localhost appears only once. Of the assignees bob and dave, only bob is in the
        // expected mails.
        create("C-3", "assignees", List.of(user("bob"), user("dave")), "linkedWorkItems", List.of(link(target, "depends_on"), link(roleless, null)));
        // The custom subject fills $WI_ID$ and $WI_TITLE$ from C-3, and $WI_BY_NAME$ comes out as
        // ALICE.
        assertEquals(List.of("C-3: Item C-3 by ALICE -> bob@localhost", "C-3: Item C-3 by ALICE -> qa@localhost",
                P + "Work item linked [by alice] -> all@localhost", P + "Work item linked [by alice] -> one@localhost",
                P + "Work item linked [by alice] -> two@localhost"), sent());
    }

    @Test
    public void assignedWhenTheListOrOrderChanges() throws Exception {
        // Both the new and the old assignees of a change are mailed.
        targets("<workitem-assigned><new-assignee/><old-assignee/></workitem-assigned>");
        IWorkItem wi = create("A-1", "assignees", List.of(user("alice"), user("bob")));
        // The same users in a new order still count as an assignment; alice and bob are both new
        // and old assignees, and each gets one mail.
        wi = update(wi, "assignees", List.of(user("bob"), user("alice")));
        assertEquals(List.of(P + "Work item assigned [by bob] -> alice@localhost", P + "Work item assigned [by bob] -> bob@localhost"), sent());
        // Going from [bob, alice] to [carol] makes carol the new assignee and alice and bob the
        // old ones, so three mails.
        wi = update(wi, "assignees", List.of(user("carol")));
        assertEquals(List.of(P + "Work item assigned [by bob] -> alice@localhost", P + "Work item assigned [by bob] -> bob@localhost",
                P + "Work item assigned [by bob] -> carol@localhost"), sent());
        // A change that leaves the assignees alone sends nothing.
        update(wi, "title", "Renamed");
        assertEquals(List.of(), sent());
    }

    @Test
    public void statusChangedMatchesStatusFromAndTo() throws Exception {
        // The empty statusTo on the second target accepts any new status, even none, provided the
        // old one was open.
        targets("<workitem-status-changed statusTo=\"closed\"><current-author/></workitem-status-changed>"
                + "<workitem-status-changed statusFrom=\"open\" statusTo=\"\"><single-email email=\"from-open@localhost\"/></workitem-status-changed>"
                + "<workitem-status-changed statusFrom=\"closed\" statusTo=\"open\"><single-email email=\"reopened@localhost\"/></workitem-status-changed>");
        // Open to closed matches the first target, whose current author is alice from create, and
        // also the second target.
        IWorkItem wi = update(create("S-1"), "status", CLOSED);
        List<Mail> mails = mails();
        assertEquals(2, mails.size());
        assertEquals(P + "Work item status changed [by bob]", mails.get(0).subject());
        // The body shows the changed field as "old  ->  new", with two spaces on each side of the
        // arrow.
        assertTrue(mails.get(0).body(), mails.get(0).body().contains("status: open  ->  closed"));
        assertEquals(List.of("alice@localhost", "from-open@localhost"), List.of(mails.get(0).to(), mails.get(1).to()));
        wi = update(wi, "status", OPEN);
        // Closed to open matches only the reopened target; the first wants closed as the new
        // status and the second wants open as the old one.
        assertEquals(List.of(P + "Work item status changed [by bob] -> reopened@localhost"), sent());
        // Clearing an open status still reaches from-open@localhost, because its empty statusTo
        // accepts a null status.
        update(wi, "status", null);
        assertEquals(List.of(P + "Work item status changed [by bob] -> from-open@localhost"), sent());
    }

    @Test
    public void approvalsAddedChangedAndRemoved() throws Exception {
        targets("<workitem-approval-added status=\"waiting\"><affected-approvee/></workitem-approval-added>"
                + "<workitem-approval-added status=\"approved\"><single-email email=\"no@localhost\"/></workitem-approval-added>"
                + "<workitem-approval-changed statusFrom=\"waiting\" statusTo=\"approved\"><current-author/></workitem-approval-changed>"
                + "<workitem-approval-changed statusFrom=\"waiting\"><single-email email=\"from@localhost\"/></workitem-approval-changed>"
                + "<workitem-approval-changed statusTo=\"rejected\"><single-email email=\"no@localhost\"/></workitem-approval-changed>"
                + "<workitem-approval-removed><affected-approvee/></workitem-approval-removed>");
        // Creating with carol already approved sends nothing, since the next sent() holds only
        // bob's added approval.
        IWorkItem wi = create("AP-1", "approvals", List.of(IApprovalStruct.of(user("carol"), APPROVED)));
        // Bob is added as waiting, so the waiting-added target mails him as affected approvee; the
        // approved-added target does not match.
        wi = update(wi, "approvals", List.of(IApprovalStruct.of(user("carol"), APPROVED), IApprovalStruct.of(user("bob"), WAITING)));
        assertEquals(List.of(P + "Work item approval added [by bob] -> bob@localhost"), sent());
        // Waiting to approved mails the author alice and from@localhost; the target that wants
        // rejected does not match.
        wi = update(wi, "approvals", List.of(IApprovalStruct.of(user("carol"), APPROVED), IApprovalStruct.of(user("bob"), APPROVED)));
        assertEquals(List.of(P + "Work item approval changed [by bob] -> alice@localhost",
                P + "Work item approval changed [by bob] -> from@localhost"), sent());
        // Dropping carol mails her as the affected approvee of a removal, while bob's unchanged
        // approval sends nothing.
        update(wi, "approvals", List.of(IApprovalStruct.of(user("bob"), APPROVED)));
        assertEquals(List.of(P + "Work item approval removed [by bob] -> carol@localhost"), sent());
    }

    @Test
    public void linkedAndLinkedItemsUpdated() throws Exception {
        targets("<workitem-linked roles=\"parent\"><project-lead/></workitem-linked>"
                + "<linked-workitem-updated fields=\"title\"><single-email email=\"linked@localhost\"/></linked-workitem-updated>"
                + "<backlinked-workitem-updated fields=\"title\"><current-assignee/></backlinked-workitem-updated>");
        IWorkItem parent = create("L-1", "assignees", List.of(user("carol")));
        IWorkItem child = create("L-2");
        // The child now links to the parent with role parent, which the project-lead target
        // matches.
        child = update(child, "linkedWorkItems", List.of(link(parent, "parent")));
        assertEquals(List.of(P + "Work item linked [by bob] -> lead@localhost"), sent());
        // Updating the item that a link points to sends the linked-item mail.
        update(parent, "title", "Parent renamed");
        assertEquals(List.of(P + "Linked work item updated [by bob] -> linked@localhost"), sent());
        // Updating the item that holds the link sends the back-linked mail. Here current-assignee
        // resolves to carol, the parent's assignee, because the child has none.
        update(child, "title", "Child renamed");
        assertEquals(List.of(P + "Back-linked work item updated [by bob] -> carol@localhost"), sent());
        // description is in neither fields list, so neither target fires.
        update(child, "description", "not a listed field");
        assertEquals(List.of(), sent());
    }

    @Test
    public void updatedByFieldsExceptFieldsAndFilter() throws Exception {
        // A fields list may have a space after the comma; exceptFields fires on a changed field
        // outside its list; filter is a query the item must match.
        targets("<workitem-updated fields=\"title, description\"><single-email email=\"fields@localhost\"/></workitem-updated>"
                + "<workitem-updated exceptFields=\"status,title\"><single-email email=\"except@localhost\"/></workitem-updated>"
                + "<workitem-updated filter=\"type:defect\"><single-email email=\"defects@localhost\"/></workitem-updated>");
        IWorkItem wi = create("U-1");
        // A title change matches the fields target and is excluded by exceptFields; the item is a
        // task, so the defect filter does not match.
        wi = update(wi, "title", "New title");
        List<Mail> mails = mails();
        assertEquals("fields@localhost", mails.get(0).to());
        // The body shows the old title from create and the new one.
        assertTrue(mails.get(0).body(), mails.get(0).body().contains("title: Item U-1  ->  New title"));
        assertEquals(1, mails.size());
        // status is excluded but severity is not, so only the exceptFields target fires; neither
        // field is in the fields list.
        wi = update(wi, "status", CLOSED, "severity", "major");
        assertEquals(List.of(P + "Work item updated [by bob] -> except@localhost"), sent());
        // After the change the item matches type:defect, and type is not excluded, so two mails go
        // out.
        update(wi, "type", EnumOption.of("work-item-type", "defect", "Defect"));
        assertEquals(List.of(P + "Work item updated [by bob] -> defects@localhost", P + "Work item updated [by bob] -> except@localhost"), sent());
    }

    @Test
    public void deletedUnlessInADocumentStructure() throws Exception {
        targets("<workitem-deleted><project-lead/><current-assignee/></workitem-deleted>");
        IWorkItem loose = create("D-1", "assignees", List.of(user("bob")));
        IWorkItem inDocument = create("D-2");
        // A Module whose structure holds D-2, together with D-2's module field pointing to it,
        // puts D-2 into a document.
        ds.create("alice", "Module", "P", "Doc", "structure", List.of(inDocument));
        ds.update("alice", inDocument, "module", ds.searchInstances("Module", "id:Doc", null).get(0));
        // Takes the setup mails, so the deletion's mails stand alone.
        mails();
        ds.delete("carol", loose);
        List<Mail> mails = mails();
        // The recipients are sorted, so the check does not depend on which mail came first.
        assertEquals(List.of("bob@localhost", "lead@localhost"), List.of(mails.get(0).to(), mails.get(1).to()).stream().sorted().toList());
        assertTrue(mails.get(0).body(), mails.get(0).body().contains("DELETED: WorkItem"));
        // Deleting the item that sits in a document sends no mail.
        ds.delete("carol", inDocument);
        assertEquals(List.of(), sent());
    }
}
