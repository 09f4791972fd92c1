// Stand-in for the host platform: the test management service.
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IWorkItem;

public interface ITestManagementService {
    boolean isAutomatedTestCase(IWorkItem workItem);
}
