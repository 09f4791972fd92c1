// Stand-in for the host platform: an object that owns build artifacts (a project or a project group).
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IGroupEntity extends IPObject {
}
