// Stand-in for the host platform: a build; its fields are the abstract getters.
package com.cydevia.alm.builder.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Date;

public interface IBuild extends IPObject {
    IBuildArtifact getBuildArtifact();

    IBuildStatus getBuildStatus();

    IUser getAuthor();

    String getBuildStamp();

    Date getFinishTime();

    String getBuildDescriptorName();
}
