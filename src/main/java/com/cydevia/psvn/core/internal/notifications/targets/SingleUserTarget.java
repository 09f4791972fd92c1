/*
 * Targets one user named by the tag's "user-id" parameter. The id is resolved through the project
 * service, and the base class's getUserId turns the user back into the id placed in the result.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collections;
import java.util.Set;

public class SingleUserTarget extends AbstractTarget {
	
	private IProjectService ps;

	public SingleUserTarget(IProjectService ps) {
		this.ps = ps;
	}

	public String getTagName() {
		return "single-user";
	}

	public String getParamId() {
		return "user-id";
	}
	
	public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
		IUser user = ps.getUser(paramValue);
		String id = getUserId(user);
		// When getUserId yields null, the shared immutable empty set is returned, so callers
		// always receive a set.
		return id != null ? Collections.singleton(id) : Collections.EMPTY_SET;
	}
	
}
