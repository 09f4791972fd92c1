// Stand-in for the host platform: users (prototype User, global) and projects (prototype Project, in
// their own context) read from the in-memory data service.
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.PObjects.LocalId;
import com.cydevia.platform.persistence.internal.PObjects.ObjectId;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

public class ProjectService implements IProjectService {

    private static IDataService ds() {
        return PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    @Override
    @Nullable
    public IUser getUser(@Nullable String userId) {
        return userId == null ? null
                : (IUser) ds().getVersionedInstance(new ObjectId("User", ContextId.getContextId(null), new LocalId(userId, null)), null);
    }

    @Override
    public IProject getProject(String projectId) {
        return (IProject) ds().getVersionedInstance(
                new ObjectId("Project", ContextId.getContextId(projectId), new LocalId(projectId, null)), null);
    }

    @Override
    public IPObjectList searchProjects(@Nullable String query) {
        return ds().searchInstances("Project", query, "id");
    }

    /** The repository's group (the global context); there are no others. */
    @Override
    public IProjectGroup getProjectGroupAtLocation(ILocation location) {
        return (IProjectGroup) ds().getVersionedInstance(
                new ObjectId("ProjectGroup", ContextId.getGlobalContextId(location.getRepositoryName()), new LocalId("default", null)), null);
    }
}
