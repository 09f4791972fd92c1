/*
 * Renders a notification event as a plain-text announcement. The subject is the event name
 * followed by the author. The body lists the event id, the author and the project, then details
 * from object notification data. With a change record it prints the revision, the time and a line
 * per field diff. Without one it labels the before or after object as deleted or created. The
 * per-recipient overload gives every recipient the same text.
 */
package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Iterator;

public class DummyNotificationRenderer implements INotificationRenderer {

	public DummyNotificationRenderer() {
		
	}
	
	public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception {
		Announcement a = new Announcement();

		// Announcement properties
		a.setSubject(notifEvent.getName()+" [by "+notifEvent.getUserId()+"]");
		a.setContentType("text/plain");
	
		StringBuffer sb = new StringBuffer();
		
		sb.append("Event id: ");
		sb.append(notifEvent.getId());
		
		sb.append("\nAuthor: ");
		sb.append(notifEvent.getUserId());
		
		INotificationData data = notifEvent.getNotificationData();
		
		sb.append("\nProject: ");
		IProject project = data.getProject();
		// Events without a project show "--" in place of a name.
		sb.append(project == null ? "--" : project.getName());
		sb.append("\n\n");
		
		if (data instanceof IPObjectNotificationData) {
			IPObjectNotificationData pdata = (IPObjectNotificationData)data;
			IChange change = pdata.getChange();
			if (change != null) {
				sb.append("\nRevision: ");
				sb.append(change.getRevision());
				sb.append("\nTime: ");
				sb.append(change.getTime());
				sb.append("\n");
				IFieldDiff[] diffs = change.getDiffs();
				if (diffs != null) {
					// Each field starts a new indented line.
					for(IFieldDiff d : diffs) {
						sb.append("\n  ");
						sb.append(d.getFieldName());
						sb.append(": ");
						if (d.isCollection()) {
							// For collection fields, removed values are printed first with "-" and
							// then added values with "+". Removing A and adding B gives "tags: -A
							// +B  ".
							for (Iterator iter = d.getRemoved().iterator(); iter.hasNext(); ) {
								Object rem = iter.next();
								sb.append("-");
								sb.append(rem);
								sb.append("  ");
							}
							for (Iterator iter = d.getAdded().iterator(); iter.hasNext(); ) {
								Object add = iter.next();
								sb.append("+");
								sb.append(add);
								sb.append("  ");
							}
						} else {
							// Scalar fields print as "old  ->  new", and string conversion of null
							// prints as "null".
							sb.append(d.getBefore());
							sb.append("  ->  ");
							sb.append(d.getAfter());
						}
					}					
				} else {
					sb.append("\n=== no diffs ===");
				}
			} else {
				// Without a change record, a before snapshot is checked first and reported as a
				// deletion. Otherwise an after snapshot is reported as a creation. If both are
				// null, nothing is appended.
				if (pdata.getBefore() != null) {
					sb.append("\nDELETED: ");
					annotate(sb, pdata.getBefore());
				} else if (pdata.getAfter() != null) {
					sb.append("\nCREATED: ");
					annotate(sb, pdata.getAfter());
				}				
			}
		} 
		
		a.setContent(sb.toString());
		
		return a;
	}

	private void annotate(StringBuffer sb, IPObject obj) {
		// Identifies the object by its prototype name and object id, for example "WorkItem 123".
		sb.append(obj.getPrototype().getName());
		sb.append(" ");
		sb.append(obj.getObjectId());
	}

	public Announcement createAnnouncement(INotificationEvent notifEvent,
			String targetUserId) throws Exception {
		// The target user is ignored, so each recipient gets the identical announcement.
		return createAnnouncement(notifEvent);
	}
	
}
