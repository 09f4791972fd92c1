package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.psvn.core.notifications.INotificationEvent;

import java.util.Collections;
import java.util.Set;

/**
 * This target sends notification to the user who is the subject of the event.
 */
public class CurrentUserTarget extends AbstractTarget {

	private static Logger log = Logger.getLogger(CurrentUserTarget.class);

	private IProjectService ps;

	public CurrentUserTarget(IProjectService ps) {
		this.ps = ps;
	}

	public String getTagName() {
		return "current-user";
	}

	public Set getNotificationTargets(INotificationEvent event, String paramValue)
			throws Exception {

		// The user who caused the event. A null id is logged as an error and yields no recipients.
		String userId = event.getUserId();
		if (userId == null) {
			log.error("Notification Event with empty subject!!!, event=" + event);
			return Collections.emptySet();
		}
		IUser user = ps.getUser(userId);
		// The id is null when the user is unresolvable, lacks an email, or was not found.
		String id = getUserId(user);
		return id != null ? Collections.singleton(id) : Collections.emptySet();
	}
}
