// Stand-in for the host platform: a project, in its own context. Fields: id, name, lead (a user).
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

public interface IProject extends IPObject {
    String getId();

    String getName();

    IUser getLead();
}
