/*
 * Returns the assignees of a work item as it stood before the change, reading only the before
 * state of an object-change event. An event with no before state, a before state that is not a
 * work item, or other event data gives an empty set.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Get the assignees before changes. Works for workitems only. 
 */
public class OldAssigneesTarget extends AbstractTarget {

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Set ids = new HashSet();

        INotificationData nData = event.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData) nData;
            // Reading the before state is what tells this target apart from the new-assignee one:
            // a reassignment from A to B yields A here.
            IPObject target = data.getBefore();
            if (target == null || !(target instanceof IWorkItem)) {
                return ids;
            }
            IWorkItem wi = getWI(target);
            if (wi == null || wi.isUnresolvable()) {
                return ids;
            }

            Collection assignees = wi.getAssignees();
            Iterator iter = assignees.iterator();
            while (iter.hasNext()) {
                // Each assignee goes through addUserId, so unresolvable assignees and those
                // without an email are dropped.
                IUser as = (IUser) iter.next();
                addUserId(as, ids);
            }
            return ids;
        }
        return ids;
    }

    public String getTagName() {
        return "old-assignee";
    }
}
