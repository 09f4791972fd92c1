// Stand-in for the host platform: users and projects (kept in the in-memory data service).
package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

public interface IProjectService {
    /** The user (unresolvable when there is none); null for a null id. */
    @Nullable
    IUser getUser(@Nullable String userId);

    /** The project (unresolvable when there is none). */
    IProject getProject(String projectId);

    IPObjectList searchProjects(@Nullable String query);

    IProjectGroup getProjectGroupAtLocation(ILocation location);
}
