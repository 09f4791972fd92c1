// Stand-in for the host platform: a project, in its own context. Fields: id, name, lead (a user).
package com.cydevia.alm.projects.model;

public interface IProject extends IGroupEntity {
    String getId();

    String getName();

    IUser getLead();
}
