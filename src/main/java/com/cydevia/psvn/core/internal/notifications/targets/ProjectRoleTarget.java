/*
 * Collects the ids of users who hold one configured role in the event's project context. The tag
 * takes a "role" parameter, and its value arrives as paramValue and is passed with the project's
 * context id to the security service.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProjectRoleTarget extends AbstractTarget {
	
	private ISecurityService ss;
	
	private IProjectService ps;

	public ProjectRoleTarget(ISecurityService ss, IProjectService ps) {
		this.ss = ss;
		this.ps = ps;
	}

	public String getTagName() {
		return "project-role";
	}

	/**
	 * Names the configuration parameter whose value becomes paramValue in getNotificationTargets,
	 * here the role to match.
	 */
	public String getParamId() {
		return "role";
	}
	
	public Set getNotificationTargets(INotificationEvent event,
			String paramValue) throws Exception {
		IProject project = event.getNotificationData().getProject();				
		String role = paramValue;
		// Events without a project give an empty set. Ids from the role lookup go into the set as
		// they are, without any user lookup.
		if (project == null) {
			return new HashSet();
		}
		// Only holders of the named role within this project's context are returned, so a role
		// held only in another project contributes nobody.
		Collection users = ss.getUsersForContextRole(role, project.getContextId());
		Set ids = new HashSet();
		for(Iterator iter = users.iterator(); iter.hasNext(); ) {
			// The cast assumes the security service reports ids as strings.
			String user = (String)iter.next();
			ids.add(user);
		}
		return ids;
	}
	
}
