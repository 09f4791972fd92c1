/*
 * Returns the ids of every user listed in the approvals of the work item as it stands after the
 * change. Only the after state is consulted, so an event with no after state, or whose after state
 * is not a work item, gives an empty set.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.tracker.model.IApprovalStruct;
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
 * Gets all users mentioned in workitem approvals.
 */
public class AllApproveesTarget extends AbstractTarget {

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Set<String> users = new HashSet<String>();

        INotificationData nData = event.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData) nData;
            IPObject target = data.getAfter();
            // A comment or attachment is rejected here even though getWI could map it to a work
            // item.
            if (target == null || !(target instanceof IWorkItem)) {
                return users;
            }
            // The object is already known to be an IWorkItem, so getWI just casts it back; the
            // check below filters unresolvable items.
            IWorkItem wi = getWI(data.getAfter());
            if (wi == null || wi.isUnresolvable()) {
                return users;
            }
            Collection approvals = wi.getApprovals();
            Iterator iter = approvals.iterator();
            while (iter.hasNext()) {
                // Approval status is not checked, so approvers of any status are included; a user
                // listed twice appears once in the set.
                IApprovalStruct as = (IApprovalStruct) iter.next();
                addUserId(as.getUser(), users);
            }
            return users;
        }
        return users;
    }

    public String getTagName() {
        return "all-approvees";
    }
}
