/*
 * Returns the assignees of the work item named as the event's target. It adds those of the before
 * and after states as well when either state is the same object, ignoring revision, so a
 * reassignment reaches both old and new assignees. Non-object events are logged and give an empty
 * set, and targets that are not work items give an empty set.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This target returns the assignees of the target work item, including those
 * of its before and after states when they refer to the same object.
 */
public class AssigneeTarget extends AbstractTarget {

    private static final Logger log = Logger.getLogger(AssigneeTarget.class);
    
    public String getTagName() {
        return "current-assignee";
    }

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        if (!(event.getNotificationData() instanceof IPObjectNotificationData)) {
            log.error("Target " + getTagName() + " can't be used for event " + event.getName());
            return Collections.EMPTY_SET;
        }
        IPObjectNotificationData data = (IPObjectNotificationData) event.getNotificationData();
        Set result = new HashSet();

        // The target object decides whether this event applies; before and after are consulted
        // only once it is known to be a work item.
        IPObject target = data.getTargetObject();
        if (target == null || !(target instanceof IWorkItem)) {
            return result;
        }

        addAssignee(target, result);
        IPObject before = data.getBefore();
        IPObject after = data.getAfter();
        // If either state matches the target, both states are added. For example, if the before
        // state has assignee A and the after state has B, the result holds A and B. A null state
        // is skipped inside addAssignee.
        if (equals(target, before) || equals(target, after)) {
            addAssignee(before, result);
            addAssignee(after, result);
        }
        return result;
    }

    /**
     * Ignores null and unresolvable objects, and objects that getWI cannot map to a work item;
     * each assignee then passes addUserId's email check.
     */
    private void addAssignee(IPObject dao, Set result) throws Exception {
        if (dao == null) {
            return;
        }
        IWorkItem wi = getWI(dao);
        if (wi == null || wi.isUnresolvable()) {
            return;
        }
        
        for (Iterator iter = wi.getAssignees().iterator();iter.hasNext();) {
            IUser user = (IUser) iter.next();
            addUserId(user, result);
        }
    }
}
