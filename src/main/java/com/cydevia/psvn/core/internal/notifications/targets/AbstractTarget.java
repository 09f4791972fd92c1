/*
 * Shared base for notification targets, each of which turns a notification event into a set of
 * user ids to notify. Subclasses call addUserId or getUserId, so a user is added only when it is
 * non-null, resolvable and has a non-blank email. getWI maps a work item, or one of its comments,
 * work records or attachments, to the owning work item. equals compares two persistent objects by
 * identity and ignores the revision.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.ITarget;

import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked" })
public abstract class AbstractTarget implements ITarget {
    // By default a target takes no parameter; GlobalRoleTarget overrides this to name its own.
    public String getParamId() {
        return null;
    }
    
    // Returns null when no parameter id is defined; otherwise the parameter id itself serves as
    // the name.
    public String getParamName() {
        String pid = getParamId();
        if (pid == null) {
            return null;
        }
        return getParamId();
    }
    
    protected void addUserId(IUser user, Set userIds) {
        String userId = getUserId(user);
        if (userId != null) {
            userIds.add(userId);
        }
    }
    
    // Returns null for a missing or unresolvable user, and for a user whose email is null or only
    // whitespace, so such users are left out of every result built on this method. For example, an
    // email of "  " trims to length 0 and yields null.
    protected String getUserId(IUser user) {
        if (user == null) {
            return null;
        }
        if (user.isUnresolvable()) {
            return null;
        }
        String email = user.getEmail();
        if (checkEmail(email) != null) {
            return user.getId();
        }
        return null;
    }
    
    protected String checkEmail(String email) {
        if (email != null && email.trim().length() > 0) {
            return email;
        }
        return null;
    }
    
    // Any other type gives null, and so does a null argument, since instanceof is false for null.
    protected IWorkItem getWI(IPObject issueOrComment) {
        if (issueOrComment instanceof IWorkItem) {
            return (IWorkItem) issueOrComment;
        } else if (issueOrComment instanceof IComment) {
            return ((IComment) issueOrComment).getWorkItem();
        } else if (issueOrComment instanceof IWorkRecord) {
            return ((IWorkRecord) issueOrComment).getWorkItem();
        } else if (issueOrComment instanceof IAttachment) {
            return ((IAttachment) issueOrComment).getWorkItem();
        } else {
            return null;
        }
    }
    
    // Two nulls count as equal, and null against non-null does not. Otherwise both objects must
    // share prototype, context id and local id with the revision removed, so two revisions of the
    // same object compare equal.
    protected boolean equals(IPObject obj1, IPObject obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        } else if (obj1 == null || obj2 == null) {
            return false;
        }
        if (obj1.getPrototype().equals(obj2.getPrototype())
                && obj1.getContextId().equals(obj2.getContextId())
                && obj1.getLocalId().removeRevision().equals(obj2.getLocalId().removeRevision())) {
            return true;
        }
        return false;
    }
}
