/*
 * Returns the lead of the event's project when the project is present and resolvable and the lead
 * passes getUserId's checks. Any kind of event data works, since only getProject is read.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collections;
import java.util.Set;

public class ProjectLeadTarget extends AbstractTarget {

    public String getTagName() {
        return "project-lead";
    }
    
    public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
        String id = null;
        IProject project = event.getNotificationData().getProject();
        if (project != null && !project.isUnresolvable()) {
            id = getUserId(project.getLead());
        } 
        // The result holds zero or one id.
        return id == null ? Collections.emptySet() : Collections.singleton(id);
    }
}
