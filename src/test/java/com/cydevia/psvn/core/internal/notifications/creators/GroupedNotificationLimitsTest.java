/*
 * Checks the caps on notifications for mass creation in one commit. Both caps are set to 2 through
 * system properties, and bob is told of every created work item. testCases() creates automated and
 * manual test cases in one commit. inDocument() creates items in one commit inside a document that
 * is either new in that commit or looked up. A commit that exceeds a cap suppresses all of its
 * capped items, while uncapped items in the same commit still go out.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.ds;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.sent;
import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.targets;
import static org.junit.Assert.assertEquals;

import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.platform.persistence.internal.EnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** One commit creating more automated test cases, or more items of a new document, than the maximum sends none of them. */
public class GroupedNotificationLimitsTest {
    private static final EnumOption TESTCASE = EnumOption.of("work-item-type", "testcase", "Test Case");

    @BeforeClass
    public static void start() throws Exception {
        // Set before start(), so the host runs with both caps at 2.
        System.setProperty(TestManagementService.MAX_CREATED_AUTOMATED_TEST_CASES, "2");
        System.setProperty(TrackerService.MAX_WORK_ITEMS_IN_CREATED_DOCUMENT, "2");
        NotificationsTestHost.start();
        targets("<workitem-created subject='$WI_ID$'><single-user user-id='bob'/></workitem-created>");
    }

    private static void testCases(String prefix, int automated, String... manual) {
        ds.commit("alice", "import", tx -> {
            for (int i = 1; i <= automated; i++) {
                tx.create("WorkItem", "P", prefix + "-" + i, "type", TESTCASE, "testType", EnumOption.of("test-type", "automated", "Automated"));
            }
            for (String id : manual) {
                tx.create("WorkItem", "P", id, "type", TESTCASE, "testType", EnumOption.of("test-type", "manual", "Manual"));
            }
        });
    }

    private static void inDocument(String doc, boolean newDocument, String... ids) {
        ds.commit("alice", "import", tx -> {
            // An existing document is looked up by URI rather than created, which takes its items
            // out of the new-document cap.
            IPObject module = newDocument ? tx.create("Module", "P", doc, "moduleName", doc) : ds.getInstanceByUri("Module:P/" + doc);
            for (String id : ids) {
                tx.create("WorkItem", "P", id, "module", module);
            }
        });
    }

    @Test
    public void automatedTestCasesUpToTheMaximumAreAnnounced() {
        testCases("AT", 2);
        // Two automated cases equal the cap, so both are announced.
        assertEquals(List.of("AT-1 -> bob@localhost", "AT-2 -> bob@localhost"), sent());
        // Three automated cases exceed the cap of 2, so none of them is sent; the manual MT-1 in
        // the same commit still is.
        testCases("BT", 3, "MT-1");
        assertEquals(List.of("MT-1 -> bob@localhost"), sent());
    }

    @Test
    public void itemsCreatedWithTheirDocumentUpToTheMaximumAreAnnounced() {
        inDocument("D1", true, "D1-1", "D1-2");
        assertEquals(List.of("D1-1 -> bob@localhost", "D1-2 -> bob@localhost"), sent());
        inDocument("D2", true, "D2-1", "D2-2", "D2-3");
        // Three items created with a new document exceed the cap, so nothing is sent.
        assertEquals(List.of(), sent());
        inDocument("D2", false, "D2-4", "D2-5", "D2-6");
        // The same number of items added to the now existing D2 are all announced.
        assertEquals(3, sent().size());
    }
}
