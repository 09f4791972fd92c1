// Stand-in for the host platform: a work record (time spent) on a work item.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;

public interface IWorkRecord extends IUniqueObject {
    IWorkItem getWorkItem();
}
