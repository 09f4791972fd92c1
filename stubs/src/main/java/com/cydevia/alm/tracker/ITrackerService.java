// Stand-in for the host platform: the tracker service (work items, data service, planning).
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.Nullable;

public interface ITrackerService {
    IDataService getDataService();

    /** The registered planning manager, if any. */
    @Nullable
    IPlanningManager getPlanningManager();

    IWorkItem getWorkItem(String uri);

    /** The work items whose ids the message names. */
    IPObjectList getLinkedWIsDirectFromLogMessage(String message);
}
