/*
 * Finds recipients among the watchers of a work item. The event's data must be object notification
 * data whose target is a work item. The current watchers from getWatchingUsers go through
 * addUserId into one set. When the change is to a user's watch list, the user's earlier snapshot
 * is also added, so someone who just stopped watching is still told.
 */
package com.cydevia.psvn.core.internal.notifications.targets;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WatchersTarget extends AbstractTarget {
	
	/**
	 * Class logger, used only to report events that this target cannot serve.
	 */
	private static Logger log = Logger.getLogger(WatchersTarget.class);

	public WatchersTarget() {
	}

	public String getTagName() {
		return "all-watchers";
	}	
	
	public Set getNotificationTargets(INotificationEvent event, String paramValue) throws Exception {		
		if (!(event.getNotificationData() instanceof IPObjectNotificationData)) {
			// A misconfigured event is logged and gives no recipients instead of failing.
			log.error("Target "+getTagName()+" cannot be used for event "+event.getName());
			return Collections.EMPTY_SET;
		}
		
		IPObjectNotificationData data = (IPObjectNotificationData)event.getNotificationData();
		IPObject target = data.getTargetObject();
		// Targets that are not work items give an empty set.
		if (target != null && target instanceof IWorkItem) {
			IWorkItem wi = getWI(target);
            Set ids = new HashSet();
            
            // Check if a user has been watched before and now he changes his status (watched/unwatched)
            if (data.getAfter() != null && data.getBefore() != null && data.getAfter() instanceof IUser 
                    && (isItemWatched(data.getBefore(), wi) || isItemWatched(data.getAfter(), wi))) {
                // Example: a user stops watching item W. The before snapshot's "watches" list
                // still holds W, so that user is added even though getWatchingUsers no longer
                // returns them. If they are still watching, the set keeps a single entry.
                addUserId((IUser)data.getBefore(), ids);
            }          

			Collection users = wi.getWatchingUsers();
			for(Iterator iter = users.iterator(); iter.hasNext(); ) {
				IUser user = (IUser)iter.next();
				addUserId(user, ids);
			}
			return ids;
		}
		return Collections.EMPTY_SET;		
	}

    private boolean isItemWatched(IPObject user, IWorkItem wi) {
        // Reads the user's "watches" field as a list of work items and compares each one with wi
        // through the base class's equals, returning at the first match.
        IPObjectList watches = (IPObjectList)user.getValue("watches");
        for (Iterator iter = watches.iterator(); iter.hasNext(); ) {
            IWorkItem watchedWI = (IWorkItem)iter.next();
            if (equals(wi,watchedWI)) {
                return true;
            }
        }               
        return false;
    }
    
}
