/*
 * Checks document, old-style module and document comment events through the data store, and that
 * recipients are filtered by whether they can read the document. eve is created with an email but
 * no project role. Every reader target names bob and eve, so eve's absence from new-style document
 * messages shows the read check at work, while old-style modules still reach her. document()
 * builds a draft document in folder Specs and accepts extra field pairs.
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

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Documents, old-style modules, document comments and document signatures. */
public class DocumentNotificationCreatorTest {
    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        // A user with no role in the project, given an address so that any message let through to
        // her would show in the results.
        ds.create("admin", "User", null, "eve", "email", "eve@localhost");
        String readers = "<single-user user-id='bob'/><single-user user-id='eve'/>";
        targets("<document-created subject='$DOCUMENT_NAME$ created'>" + readers + "</document-created>"
                + "<document-updated subject='$DOCUMENT_NAME$ updated'>" + readers + "</document-updated>"
                + "<document-moved subject='$DOCUMENT_NAME$ moved'>" + readers + "</document-moved>"
                + "<document-status-changed statusFrom='draft' statusTo='review' subject='$DOCUMENT_NAME$ in review'>" + readers
                + "</document-status-changed><document-status-changed statusTo='done' subject='done'><single-user user-id='bob'/></document-status-changed>"
                + "<document-deleted subject='$DOCUMENT_NAME$ deleted'>" + readers + "</document-deleted>"
                + "<module-created subject='$MODULE_NAME$ module created'>" + readers + "</module-created>"
                + "<module-updated subject='$MODULE_NAME$ module updated'>" + readers + "</module-updated>"
                + "<module-deleted subject='$MODULE_NAME$ module deleted'>" + readers + "</module-deleted>"
                + "<document-commented subject='commented'><comment-thread-participant/></document-commented>"
                + "<document-comment-removed subject='comment removed'><all-commenters/></document-comment-removed>");
    }

    /**
     * more holds extra field/value pairs appended after the defaults, as in the readRoles case
     * below.
     */
    private static IPObject document(String id, Object... more) {
        List<Object> fields = new ArrayList<Object>(List.of("moduleFolder", "Specs", "moduleName", id, "author", user("alice"),
                "status", EnumOption.of("status", "draft", "Draft")));
        fields.addAll(List.of(more));
        return ds.create("alice", "Module", "P", id, fields.toArray());
    }

    /** eve has no role in the project, so she never reads the document. */
    @Test
    public void documentLifeReachesOnlyUsersWhoCanReadIt() {
        IPObject doc = document("Req");
        // $DOCUMENT_NAME$ renders as folder/name.
        assertEquals(List.of("Specs/Req created -> bob@localhost"), sent());
        doc = ds.update("alice", doc, "title", "Requirements");
        assertEquals(List.of("Specs/Req updated -> bob@localhost"), sent());
        doc = ds.update("alice", doc, "status", EnumOption.of("status", "review", "Review"));
        // Moving from draft to review matches the first status target, so it is sent along with
        // the plain update.
        assertEquals(List.of("Specs/Req in review -> bob@localhost", "Specs/Req updated -> bob@localhost"), sent());
        doc = ds.update("alice", doc, "status", EnumOption.of("status", "done", "Done"));
        // Moving from review to done misses statusFrom='draft' but matches the second target,
        // which sets only statusTo.
        assertEquals(List.of("Specs/Req updated -> bob@localhost", "done -> bob@localhost"), sent());
        doc = ds.update("alice", doc, "moduleFolder", "Archive");
        // Changing the folder sends only moved, not updated, and the new folder shows in the name.
        assertEquals(List.of("Archive/Req moved -> bob@localhost"), sent());
        ds.delete("alice", doc);
        assertEquals(List.of("Archive/Req deleted -> bob@localhost"), sent());
        // With readRoles limited to project_admin, bob is not reached either, so nothing is sent.
        document("Secret", "readRoles", List.of("project_admin"));
        assertEquals(List.of(), sent());
    }

    @Test
    public void oldStyleModules() {
        IPObject module = ds.create("alice", "Module", "P", "Old", "moduleName", "Old", "oldStyleModule", true);
        module = ds.update("alice", module, "title", "Older");
        ds.delete("alice", module);
        // The expected lines are in alphabetical order, not the order of create, update and
        // delete, and eve is included here.
        assertEquals(List.of("Old module created -> bob@localhost,eve@localhost", "Old module deleted -> bob@localhost,eve@localhost",
                "Old module updated -> bob@localhost,eve@localhost"), sent());
    }

    @Test
    public void commentsReachTheirThreadAndSignaturesUpdateTheDocument() {
        IPObject doc = document("Design");
        sent();
        IPObject root = ds.create("bob", "ModuleComment", "P", "MC-1", "module", doc, "author", user("bob"), "text", "?");
        // The thread holds only bob's root comment.
        assertEquals(List.of("commented -> bob@localhost"), sent());
        IPObject reply = ds.create("alice", "ModuleComment", "P", "MC-2", "module", doc, "author", user("alice"), "parentComment", root);
        // Recipients of one message are joined with commas, here alice and bob.
        assertEquals(List.of("commented -> alice@localhost,bob@localhost"), sent());
        ds.delete("alice", reply);
        // Once the reply is gone, all-commenters leaves only bob.
        assertEquals(List.of("comment removed -> bob@localhost"), sent());
        ds.create("alice", "DocumentWorkflowSignature", "P", "S-1", "workflowObject", doc, "signer", user("alice"));
        // A signature on the document is reported as a document update.
        assertEquals(List.of("Specs/Design updated -> bob@localhost"), sent());
    }
}
