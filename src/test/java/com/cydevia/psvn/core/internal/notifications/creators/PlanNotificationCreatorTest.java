/*
 * Walks one plan through creation, record changes, start, status change and deletion, and checks
 * each message that bob or the author receives. Plan updates stay silent while the plan has not
 * started and only its records change. Once startedOn is set, each record or status change sends
 * its own event plus plan-updated. The subjects show that $PLAN_EVENT_NAME$ renders a readable
 * event name, $PLAN_LABEL$ the label followed by the due date in brackets, and $PLAN_STATUS$ the
 * status name.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.user;
import static org.junit.Assert.assertEquals;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plans: created, updated (not while unstarted and only its records change), status, records, deleted. */
public class PlanNotificationCreatorTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
        String bob = "<single-user user-id='bob'/>";
        targets("<plan-created subject='$PLAN_EVENT_NAME$ $PLAN_ID$'>" + bob + "</plan-created>"
                + "<plan-updated subject='$PLAN_LABEL$ updated'>" + bob + "</plan-updated>"
                + "<plan-status-changed subject='$PLAN_EVENT_NAME$'>" + bob + "</plan-status-changed>"
                + "<plan-workitem-added subject='$PLAN_ID$ +item'>" + bob + "</plan-workitem-added>"
                + "<plan-workitem-removed subject='$PLAN_ID$ -item'>" + bob + "</plan-workitem-removed>"
                + "<plan-deleted subject='$PLAN_EVENT_NAME$ $PLAN_ID$ ($PLAN_STATUS$)'><current-author/></plan-deleted>");
    }

    @Test
    public void planLife() {
        IPObject wi = ds.create("alice", "WorkItem", "P", "WI-30", "title", "Task");
        // Drains the message for the work item so that only plan events follow.
        sent();
        IPObject plan = ds.create("alice", "Plan", "P", "PL-1", "label", "Sprint 1", "dueDate", new DateOnly("2027-01-31"),
                "author", user("alice"), "status", EnumOption.of("plan-status", "open", "Open"));
        assertEquals(List.of("Plan created PL-1 -> bob@localhost"), sent());
        plan = ds.update("alice", plan, "records", List.of(wi));
        // The plan has not started and only its records change, so no record or update message is
        // sent.
        assertEquals(List.of(), sent());
        plan = ds.update("alice", plan, "startedOn", new Date());
        // Setting startedOn alone yields plan-updated.
        assertEquals(List.of("Sprint 1 (2027-01-31) updated -> bob@localhost"), sent());
        plan = ds.update("alice", plan, "records", List.of());
        // Once the plan has started, removing the item sends plan-workitem-removed besides the
        // update.
        assertEquals(List.of("PL-1 -item -> bob@localhost", "Sprint 1 (2027-01-31) updated -> bob@localhost"), sent());
        plan = ds.update("alice", plan, "records", List.of(wi));
        assertEquals(List.of("PL-1 +item -> bob@localhost", "Sprint 1 (2027-01-31) updated -> bob@localhost"), sent());
        plan = ds.update("alice", plan, "status", EnumOption.of("plan-status", "done", "Done"));
        // The status name Done fills the 'changed to' text.
        assertEquals(List.of("Plan status changed to Done -> bob@localhost", "Sprint 1 (2027-01-31) updated -> bob@localhost"), sent());
        ds.delete("alice", plan);
        // current-author resolves to alice, the plan's author, and the status shown is the last
        // one set.
        assertEquals(List.of("Plan deleted PL-1 (Done) -> alice@localhost"), sent());
    }
}
