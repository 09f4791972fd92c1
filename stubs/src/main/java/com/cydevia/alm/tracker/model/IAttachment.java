// Stand-in for the host platform: a work item attachment.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;

public interface IAttachment extends IUniqueObject {
    IWorkItem getWorkItem();
}
