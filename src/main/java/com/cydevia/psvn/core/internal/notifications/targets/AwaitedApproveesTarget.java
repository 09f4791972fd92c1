/*
 * Returns the users whose approval on the after state of a changed work item has the status id
 * "waiting". Only object-change events whose after state is a work item are handled, and anything
 * else gives an empty set.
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
 * Gets all users whose workitem approvals are in the waiting status.
 */
public class AwaitedApproveesTarget extends AbstractTarget {

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Set ids = new HashSet();
        INotificationData nData = event.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData) nData;
            IPObject target = data.getAfter();
            if (target == null || !(target instanceof IWorkItem)) {
                return ids;
            }
            // getWI just casts back here, since the target was already checked to be a work item.
            IWorkItem wi = getWI(data.getAfter());
            if (wi == null || wi.isUnresolvable()) {
                return ids;
            }

            Collection approvals = wi.getApprovals();
            Iterator iter = approvals.iterator();
            while (iter.hasNext()) {
                IApprovalStruct as = (IApprovalStruct) iter.next();
                // Comparing from the literal means a null status id simply fails the test;
                // approvals with any other status id are skipped.
                if ("waiting".equals(as.getStatus().getId())) {
                    addUserId(as.getUser(), ids);
                }
            }
            return ids;
        }
        return ids;
    }

    public String getTagName() {
        return "awaited-approvees";
    }
}
