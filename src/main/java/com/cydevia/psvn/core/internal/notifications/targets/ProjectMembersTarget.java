/*
 * Collects notification recipients from all users who hold any role in the event's project
 * context. The security service lists user ids for the project's context id, the project service
 * turns each id into a user, and addUserId from the base target fills a set, so repeats collapse.
 * The tag's parameter value is ignored.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProjectMembersTarget extends AbstractTarget {
	
	private ISecurityService ss;
	
	private IProjectService ps;

	public ProjectMembersTarget(ISecurityService ss, IProjectService ps) {
		this.ss = ss;
		this.ps = ps;
	}

	public String getTagName() {
		return "project-members";
	}

	public Set getNotificationTargets(INotificationEvent event,
			String paramValue) throws Exception {
		IProject project = event.getNotificationData().getProject();
		// The set is created before the project check so that an event with no project still
		// returns an empty set rather than null.
		Set ids = new HashSet();
		if (project != null) {
			Collection users = ss.getUsersWithContextRole(project.getContextId());	
			for(Iterator iter = users.iterator(); iter.hasNext(); ) {
				String userId = (String)iter.next();
				// Each raw id is resolved to a user before it reaches the set, and the user object
				// goes to the shared base helper.
				IUser user = ps.getUser(userId);
				addUserId(user, ids);
			}
			return ids;
		}
		return ids;
	}
	
}
