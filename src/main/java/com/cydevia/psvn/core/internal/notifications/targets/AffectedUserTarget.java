package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>The target class which returns the user that is the target object
 * of the event, if the target object is an IUser.
 */
public class AffectedUserTarget extends AbstractTarget {
	
	public String getTagName() {
		return "affected-user";
	}
	
	/**
	 * Adds the target user's id directly, without getUserId's email and resolvability checks, so a
	 * user without an email is still returned.
	 */
	public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {
		Set ids = new HashSet();
		INotificationData notificationData = event.getNotificationData();
		if (notificationData instanceof IPObjectNotificationData) {
		    IPObjectNotificationData pData = (IPObjectNotificationData) notificationData;
		    // A target that is not a user, including null, yields an empty set.
		    IPObject targetObject = pData.getTargetObject();
		    if (targetObject instanceof IUser) {
		        IUser targetUser = (IUser) targetObject;
	            ids.add(targetUser.getId());
		    }
		}
		return ids;
	}
}
