// Stand-in for the host platform: the tracker service over the in-memory data service, and the limit
// for notifications about work items created in a new document (system property below, default 50).
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.InMemoryDataService;
import com.cydevia.platform.persistence.internal.PObjects;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerService implements ITrackerService {
    public static final String MAX_WORK_ITEMS_IN_CREATED_DOCUMENT = "com.cydevia.notifications.maxWorkItemsInCreatedDocument";
    /** A work item id as written in a commit message, e.g. "WI-12" or "P/WI-12". */
    private static final Pattern WI_ID = Pattern.compile("(?<![\\w/-])(?:(\\w+)/)?([A-Za-z]\\w*-\\d+)\\b");

    public static boolean notifyAboutWorkItemsInCreatedDocument(int count) {
        return count <= Integer.getInteger(MAX_WORK_ITEMS_IN_CREATED_DOCUMENT, 50);
    }

    @Override
    public IDataService getDataService() {
        return PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    @Override
    public IPlanningManager getPlanningManager() {
        return PlatformContext.getPlatform().lookupService(IPlanningManager.class);
    }

    @Override
    public IWorkItem getWorkItem(String uri) {
        return (IWorkItem) ((InMemoryDataService) getDataService()).getInstanceByUri(uri);
    }

    @Override
    public IPObjectList getLinkedWIsDirectFromLogMessage(String message) {
        IPObjectList result = new PObjects.PObjectList();
        Matcher m = WI_ID.matcher(message == null ? "" : message);
        while (m.find()) {
            String id = m.group(1) == null ? m.group(2) : m.group(1) + "/" + m.group(2);
            for (Object wi : getDataService().searchInstances("WorkItem", "id:" + id, null)) {
                if (!result.contains(wi)) {
                    result.add(wi);
                }
            }
        }
        return result;
    }
}
