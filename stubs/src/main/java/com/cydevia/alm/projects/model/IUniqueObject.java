// Stand-in for the host platform: an object that belongs to a project.
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IUniqueObject extends IPObject {
    IProject getProject();
}
