// Stand-in for the host platform: a document comment.
package com.cydevia.alm.tracker.model;

public interface IModuleComment extends ICommentBase {
    IModule getModule();
}
