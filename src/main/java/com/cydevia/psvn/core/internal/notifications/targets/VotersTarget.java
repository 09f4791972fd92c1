/*
 * Finds recipients among the voters of a work item. The event's data must be object notification
 * data whose target is a work item. The current voters from getVotes go through addUserId into one
 * set. When the change is to a user's votes, the user's earlier snapshot is also added, so someone
 * who just withdrew a vote still hears about it.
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

public class VotersTarget extends AbstractTarget {
	
	/**
	 * Shared class logger, used only to report events that this target cannot serve.
	 */
	private static final Logger log = Logger.getLogger(VotersTarget.class);

	public VotersTarget() {
	}

	public String getTagName() {
		return "all-voters";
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
            
            // Check if a user has been voted before and now he changes his status (voted/unvoted)
            if (data.getAfter() != null && data.getBefore() != null && data.getAfter() instanceof IUser 
                    && (isItemVoted(data.getBefore(), wi) || isItemVoted(data.getAfter(), wi))) {
                // Example: a user removes a vote for item W. The before snapshot's votes still
                // list W, so isItemVoted is true and that user is added, while getVotes no longer
                // contains them. If they are still a voter, the set keeps a single entry.
                addUserId((IUser)data.getBefore(), ids);
            }          
            
			Collection users = wi.getVotes();
			for(Iterator iter = users.iterator(); iter.hasNext(); ) {
				IUser user = (IUser)iter.next();
				addUserId(user, ids);
			}	
			return ids;
		}
		return Collections.EMPTY_SET;		
	}
	
	private boolean isItemVoted(IPObject user, IWorkItem wi) {
        // Reads the user's "votes" field as a list of work items and compares each one with wi
        // through the base class's equals, stopping at the first match.
        IPObjectList votes = (IPObjectList)user.getValue("votes");
        for (Iterator iter = votes.iterator(); iter.hasNext(); ) {
            IWorkItem votedWI = (IWorkItem)iter.next();
            if (equals(wi,votedWI)) {
                return true;
            }
        }               
        return false;
    }	
}
