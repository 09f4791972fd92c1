/*
 * Resolves the recipients of each target through the registered handler's getTargetEmails, using
 * target elements parsed from XML fragments. Setup builds work item HT-1 and carol's update of it,
 * assigns roles, and drains the setup mails. The tests then cover each target, the except element,
 * disabled users, plain addresses, document read rights and the settings file.
 */
package com.cydevia.psvn.core.internal.notifications;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.config;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.security;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The registered handler's rules: the recipients of each target, except, disabled notifications, plain
 * addresses, document read rights, and the settings.
 */
public class NotificationEventHandlerTest {
    private static INotificationEventHandler handler;
    private static INotificationEvent update;

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        // The same singleton that NotificationsModule provides, so these tests exercise the
        // registered targets and renderers.
        handler = GuicePlatform.getGlobalInjector().getInstance(INotificationEventHandler.class);
        EnumOption waiting = EnumOption.of("approval-status", "waiting", "Waiting");
        // Before the update: author alice, assignee bob, and alice's approval waiting. Carol votes
        // and alice watches. The update by carol replaces bob with carol and adds bob's approved
        // approval, so new-assignee gives carol, old-assignee gives bob, and affected-approvee
        // gives bob.
        IPObject wi = ds.create("alice", "WorkItem", "P", "HT-1", "author", user("alice"), "assignees", List.of(user("bob")),
                "approvals", List.of(IApprovalStruct.of(user("alice"), waiting)));
        ds.update("admin", user("carol"), "votes", List.of(wi));
        ds.update("admin", user("alice"), "watches", List.of(wi));
        ds.update("carol", wi, "assignees", List.of(user("carol")), "approvals", List.of(IApprovalStruct.of(user("alice"), waiting),
                IApprovalStruct.of(user("bob"), EnumOption.of("approval-status", "approved", "Approved"))));
        update = event("workitem-updated", "carol", wi);
        // Bob gets the global admin role (null project) and carol gets reviewer in P; global-role,
        // project-role and the document read-rights test depend on these.
        security.setRoles("bob", null, "admin");
        security.setRoles("carol", "P", "project_user", "reviewer");
        // Discards the mails that the setup changes may have produced, so later tests start with
        // an empty inbox.
        NotificationsTestHost.mails();
    }

    /** The event of the object's last change. */
    private static INotificationEvent event(String id, String author, IPObject object) {
        IPObjectList history = ds.getObjectHistory(object);
        IPObject after = (IPObject) history.get(history.size() - 1);
        IPObject before = history.size() > 1 ? (IPObject) history.get(history.size() - 2) : null;
        return new NotificationEvent(id, author, new PObjectNotificationData(author, after, before, after));
    }

    /**
     * Wraps the fragments in one <e> root so several sibling target elements can be parsed as one
     * configuration element.
     */
    private static Element element(String targets) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<e>" + targets + "</e>").getBytes())).getDocumentElement();
    }

    private static List<String> emails(INotificationEvent event, String targets) throws Exception {
        // The handler's order is not fixed, so the addresses are sorted before being compared with
        // the sorted expected lists.
        String[] emails = handler.getTargetEmails(event, element(targets));
        Arrays.sort(emails);
        return Arrays.asList(emails);
    }

    private static List<String> emails(String targets) throws Exception {
        return emails(update, targets);
    }

    @Test
    public void eachTarget() throws Exception {
        // Nineteen matches the number of targets passed to NotificationEventHandler in
        // NotificationsModule.
        assertEquals(19, handler.getTargets().size());
        assertEquals(List.of("bob@localhost", "carol@localhost"), emails("<current-assignee/>"));
        assertEquals(List.of("carol@localhost"), emails("<new-assignee/>"));
        assertEquals(List.of("bob@localhost"), emails("<old-assignee/>"));
        assertEquals(List.of("alice@localhost", "bob@localhost"), emails("<all-approvees/>"));
        assertEquals(List.of("alice@localhost"), emails("<awaited-approvees/>"));
        assertEquals(List.of("bob@localhost"), emails("<affected-approvee/>"));
        assertEquals(List.of("alice@localhost"), emails("<current-author/>"));
        assertEquals(List.of("carol@localhost"), emails("<current-user/>"));
        assertEquals(List.of("bob@localhost"), emails("<single-user user-id=\"bob\"/>"));
        assertEquals(List.of("x@example.com"), emails("<single-email email=\"x@example.com\"/>"));
        assertEquals(List.of("lead@localhost"), emails("<project-lead/>"));
        assertEquals(List.of("alice@localhost", "bob@localhost", "carol@localhost", "lead@localhost"), emails("<project-members/>"));
        assertEquals(List.of("carol@localhost"), emails("<project-role role=\"reviewer\"/>"));
        assertEquals(List.of("bob@localhost"), emails("<global-role role=\"admin\"/>"));
        assertEquals(List.of("carol@localhost"), emails("<all-voters/>"));
        assertEquals(List.of("alice@localhost"), emails("<all-watchers/>"));
        assertEquals(List.of("bob@localhost"), emails(event("user-updated", "admin", user("bob")), "<affected-user/>"));
        // Document HCommented has a thread (HMC-1 by alice, answered by bob's HMC-2) and a
        // separate comment HMC-3 by carol.
        IPObject doc = ds.create("alice", "Module", "P", "HCommented");
        IPObject root = ds.create("alice", "ModuleComment", "P", "HMC-1", "author", user("alice"), "module", doc);
        IPObject reply = ds.create("bob", "ModuleComment", "P", "HMC-2", "author", user("bob"), "module", doc, "parentComment", root);
        ds.create("carol", "ModuleComment", "P", "HMC-3", "author", user("carol"), "module", doc);
        // All commenters of the document are alice, bob and carol; the thread of bob's reply holds
        // only alice and bob, because carol's comment has no parent link into it.
        assertEquals(List.of("alice@localhost", "bob@localhost", "carol@localhost"),
                emails(event("document-commented", "bob", doc), "<all-commenters/>"));
        assertEquals(List.of("alice@localhost", "bob@localhost"),
                emails(event("document-commented", "bob", reply), "<comment-thread-participant/>"));
    }

    @Test
    public void exceptDisabledAndPlainAddresses() throws Exception {
        // Trace: project-members gives alice, bob, carol, dave and lead; dave is dropped because
        // his notifications are disabled, including when he is named by single-user; except
        // removes bob and ext2 even though ext2 is added again after it; the unknown tag adds
        // nothing.
        assertEquals(List.of("alice@localhost", "carol@localhost", "ext@localhost", "lead@localhost"),
                emails("<project-members/><single-email email=\"ext@localhost\"/><single-user user-id=\"dave\"/><except>"
                        + "<single-user user-id=\"bob\"/><single-email email=\"ext2@localhost\"/></except><single-email email=\"ext2@localhost\"/>"
                        + "<no-such-target/>"));
    }

    @Test
    public void documentEventsNeedReadRights() throws Exception {
        // The document is readable only by the reviewer role, so document-created keeps bob
        // (global admin) and carol (reviewer); module-created is not filtered, so all members
        // except dave remain.
        IPObject doc = ds.create("alice", "Module", "P", "HRestricted", "readRoles", List.of("reviewer"));
        assertEquals(List.of("bob@localhost", "carol@localhost"), emails(event("document-created", "alice", doc), "<project-members/>"));
        assertEquals(List.of("alice@localhost", "bob@localhost", "carol@localhost", "lead@localhost"),
                emails(event("module-created", "alice", doc), "<project-members/>"));
    }

    @Test
    public void settingsGiveSenderPrefixAndHost() throws Exception {
        // Without a settings file the defaults from NotificationSettings apply: the "[Cydevia] "
        // prefix, the default sender, and no mail.smtp.host property.
        Element config = element("<single-user user-id=\"bob\"/>");
        IAnnouncement a = handler.handleEvent(update, null, config);
        assertEquals("[Cydevia] Work item updated [by carol]", a.getSubject());
        assertEquals("cydevia@localhost", a.getSender());
        assertNull(a.getProperties().getProperty("mail.smtp.host"));
        config(null, "settings.xml", "<notification-settings sender=\"alm@localhost\" subjectPrefix=\"[ALM] \" smtpHost=\"127.0.0.1\"/>");
        try {
            // The rewritten settings file is read on this later call, giving the new prefix,
            // sender and host.
            a = handler.handleEvent(update, null, config);
            assertEquals("[ALM] Work item updated [by carol]", a.getSubject());
            assertEquals("alm@localhost", a.getSender());
            assertEquals("127.0.0.1", a.getProperties().getProperty("mail.smtp.host"));
            assertArrayEquals(new String[] {"bob@localhost"}, a.getReceivers());
            // A subject passed in explicitly is used as it is, without the prefix.
            assertEquals("Own subject", handler.handleEvent(update, "Own subject", config).getSubject());
            // An unparsable settings file yields the defaults again, as the sender check shows.
            config(null, "settings.xml", "<broken");
            assertEquals("cydevia@localhost", handler.handleEvent(update, null, config).getSender());
        } finally {
            // Deleting the file restores the defaults for other test classes that share this JVM's
            // platform.
            new File(NotificationsTestHost.repository, ".cydevia/notifications/settings.xml").delete();
        }
    }
}
