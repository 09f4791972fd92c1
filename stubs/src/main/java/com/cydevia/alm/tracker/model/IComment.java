// Stand-in for the host platform: a work item comment.
package com.cydevia.alm.tracker.model;

public interface IComment extends ICommentBase {
    IWorkItem getWorkItem();
}
