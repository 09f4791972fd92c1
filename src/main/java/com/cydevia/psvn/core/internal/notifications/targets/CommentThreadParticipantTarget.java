/*
 * Notifies everyone who wrote in the comment thread that a new comment belongs to. getNewComment
 * finds the new comments either directly from a comment event or from the added entries of the
 * "comments" diff on a work item or document. Each new comment is walked up to its root, and
 * collectThreadContributors then walks the whole tree below that root, adding every author.
 * Several new comments in one thread add the same users, and the set collapses them.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This target sends the notification to all users who contributed to the comment's root comment thread.
 */
public class CommentThreadParticipantTarget extends AbstractTarget {

    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        Set ids = new HashSet();
        INotificationData nData = event.getNotificationData();
        if (nData instanceof IPObjectNotificationData) {
            IPObjectNotificationData data = (IPObjectNotificationData) nData;
            // Climbing to the root means a reply at any depth reaches the whole thread, not only
            // its own branch.
            for (ICommentBase comment : getNewComment(data)) {
                while (comment.getParentComment() != null) {
                    comment = comment.getParentComment();
                }
                collectThreadContributors(comment, ids);
            }
            return ids;
        }
        return ids;
    }

    /**
     * Recursive depth-first walk in which the root's author is added before its children; each
     * author passes addUserId's email filter.
     */
    private void collectThreadContributors(ICommentBase root, Set ids) {
        addUserId(root.getAuthor(), ids);
        Iterator it = root.getChildComments().iterator();
        while (it.hasNext()) {
            collectThreadContributors((ICommentBase) it.next(), ids);
        }
    }

    public String getTagName() {
        return "comment-thread-participant";
    }

    private List<ICommentBase> getNewComment(IPObjectNotificationData data) {
        List<ICommentBase> list = new ArrayList<ICommentBase>();
        IPObject target = data.getTargetObject();
        // For an unresolvable target the before state is used instead, so a removed comment can
        // still be placed in its thread.
        if (target.isUnresolvable()) {
            target = data.getBefore();
        }
        if (target instanceof ICommentBase) {
            list.add((ICommentBase) target);
            return list;
        } else if (target instanceof IWorkItem || target instanceof IModule) {
            IChange change = data.getChange();
            if (change == null || change.getDiffs() == null) {
                return list;
            }
            for (IFieldDiff diff : change.getDiffs()) {
                // Only the first "comments" diff is read; each of its added entries is taken as a
                // comment.
                if (diff.getFieldName().equals("comments")) {
                    list.addAll(diff.getAdded());
                    return list;
                }
            }
        }
        return list;
    }

}
