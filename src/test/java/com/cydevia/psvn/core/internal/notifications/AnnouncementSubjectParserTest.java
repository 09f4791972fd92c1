/*
 * Checks that AnnouncementSubjectParser.parseSubject expands $KEY$ placeholders in subject
 * templates. The events are built from the last committed change of an object in the in-memory
 * data service, with carol as the event's user.
 */
package com.cydevia.psvn.core.internal.notifications;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * $KEY$ subject templates on events of committed changes.
 */
public class AnnouncementSubjectParserTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
    }

    /**
     * The last history entry is the state after the change and the one before it is the old state;
     * with a single entry, before is null, which is what makes the event a creation.
     */
    private static NotificationEvent lastChange(String eventId, IPObject object) {
        IPObjectList h = ds.getObjectHistory(object);
        IPObject after = (IPObject) h.get(h.size() - 1);
        IPObject before = h.size() > 1 ? (IPObject) h.get(h.size() - 2) : null;
        return new NotificationEvent(eventId, "carol", new PObjectNotificationData("carol", after, before, after));
    }

    @Test
    public void templates() throws Exception {
        // Alice creates the item, but the event's user is carol, so $WI_BY_NAME$ gives CAROL;
        // names are the upper-cased ids that the test host stores.
        IPObject wi = ds.create("alice", "WorkItem", "P", "HSP-1", "title", "Subject test", "status", EnumOption.of("status", "open", "Open"),
                "assignees", List.of(user("alice"), user("bob")));
        NotificationEvent created = lastChange("workitem-created", wi);
        assertEquals("[Cydevia] HSP-1 Subject test (ALICE, BOB) Work item created by CAROL in Project P",
                AnnouncementSubjectParser.parseSubject("$SERVER_PREFIX$ $WI_ID$ $WI_TITLE$ ($WI_ASSIGNEES$) $WI_EVENT_NAME$ by $WI_BY_NAME$ in $PROJECT$", created));
        // Emptying the assignees makes $WI_ASSIGNEES$ render as "None" in the next assertion.
        wi = ds.update("carol", wi, "status", EnumOption.of("status", "closed", "Closed"), "assignees", List.of());
        NotificationEvent status = lastChange("workitem-status-changed", wi);
        assertEquals("Closed: None / Work item status changed", AnnouncementSubjectParser.parseSubject("$WI_EVENT_NAME$: $WI_ASSIGNEES$ / $EVENT_NAME$", status));
        // Only a known upper-case key between two dollars is replaced: "$wi_id$" and "$5" stay as
        // they are, and "$$WI_ID$" keeps its first dollar, giving "$HSP-1".
        assertEquals("$wi_id$ $5 and $WI_ID$ and $HSP-1", AnnouncementSubjectParser.parseSubject("$wi_id$ $5 and $WI_ID$ and $$WI_ID$", status));
        // The lambda is notification data whose project is null and which has no object, so the
        // module and document keys both fall back to "N/A".
        NotificationEvent noObject = new NotificationEvent("document-deleted", "carol", () -> null);
        assertEquals("N/A N/A", AnnouncementSubjectParser.parseSubject("$MODULE_NAME$ $DOCUMENT_NAME$", noObject));
    }
}
