// Stand-in for the host platform: what a build builds, owned by a project or project group.
package com.cydevia.alm.builder.model;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.platform.persistence.model.IPObject;

public interface IBuildArtifact extends IPObject {
    IGroupEntity getGroupEntity();

    String getLabel();
}
