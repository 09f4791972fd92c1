// Stand-in for the host platform: a project group; getContextId() gives the context that holds the
// configuration of its projects.
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IProjectGroup extends IPObject {
}
