// Stand-in for the host platform: the test management service, and the limit for notifications about
// created automated test cases (system property below, default 10).
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;

public class TestManagementService implements ITestManagementService {
    public static final String MAX_CREATED_AUTOMATED_TEST_CASES = "com.cydevia.notifications.maxCreatedAutomatedTestCases";

    public static boolean notifyAboutCreatedAutomatedTestCases(int count) {
        return count <= Integer.getInteger(MAX_CREATED_AUTOMATED_TEST_CASES, 10);
    }

    /** A work item of type "testcase" whose field "testType" is "automated". */
    @Override
    public boolean isAutomatedTestCase(IWorkItem workItem) {
        return "testcase".equals(idOf(workItem.getValue("type"))) && "automated".equals(idOf(workItem.getValue("testType")));
    }

    private static String idOf(Object value) {
        return value instanceof IEnumOption ? ((IEnumOption) value).getId() : value == null ? null : value.toString();
    }
}
