// Stand-in for the host platform: a comment in a thread (work item or document comment).
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObjectList;

public interface ICommentBase extends IUniqueObject {
    IUser getAuthor();

    ICommentBase getParentComment();

    /** The live comments whose "parentComment" is this one. */
    default IPObjectList getChildComments() {
        return getDataSvc().searchInstances(getPrototype(), "parentComment:\"" + getContextId().getContextName() + "/"
                + getLocalId().getObjectName() + "\"", "created");
    }
}
