/*
 * Collects the users whose approvals were added to or removed from the changed object, by reading
 * the "approvals" field diff of an object-change event. Both the added and the removed entries
 * pass through addUserId, so users without a usable email are dropped. Events carrying any other
 * kind of data yield an empty set.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AffectedApprovalTarget extends AbstractTarget {

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Set ids = new HashSet();
        INotificationData nData = event.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData) nData;
            IFieldDiff[] diffs = data.getChange().getDiffs();
            for (IFieldDiff diff : diffs) {
                // Only the first diff named "approvals" is read, and the loop returns as soon as
                // it has been handled.
                if (diff.getFieldName().equals("approvals")) {
                    Iterator it = diff.getAdded().iterator();
                    while (it.hasNext()) {
                        IApprovalStruct app = (IApprovalStruct) it.next();
                        addUserId(app.getUser(), ids);
                    }
                    // Removed approvals count as well, so a user whose approval entry was dropped
                    // is still told about it.
                    it = diff.getRemoved().iterator();
                    while (it.hasNext()) {
                        IApprovalStruct app = (IApprovalStruct) it.next();
                        addUserId(app.getUser(), ids);
                    }
                    return ids;
                }
            }
        }
        return ids;
    }
    
    public String getTagName() {
        return "affected-approvee";
    }
}
