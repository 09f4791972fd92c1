/*
 * Turns a newly created revision into "revision-linked" notifications, one group for each work
 * item the tracker finds referenced in the revision's log message. For each such item it reads the
 * item twice by URI and empties the linked-revision collections on both reads. It then adds the
 * new revision to the second read only and passes both reads as the before and after state in the
 * event data. Modification and deletion of revisions are not supported and throw.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RevisionNotificationCreator extends AbstractNotificationCreator {
	private static Logger log = Logger.getLogger(RevisionNotificationCreator.class);
	private final ITrackerService ts;

	public RevisionNotificationCreator(INotificationEventHandler eventHandler, ITrackerService ts) {
		super(eventHandler);
		this.ts = ts;
	}

	@NotNull
	@Override
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		IRevision revision = (IRevision) change.after;

		String revName = revision.getName();
		String revMsg = revision.getMessage();

		// When no items are referenced, the shared empty result is returned and nothing else is
		// read.
		IPObjectList wis = this.ts.getLinkedWIsDirectFromLogMessage(revMsg);
		if (wis.size() == 0) {
			return NO_NOTIFICATIONS;
		}

		Collection notifs = new ArrayList(wis.size());

		for (Iterator iter = wis.iterator(); iter.hasNext();) {
			IWorkItem wi = (IWorkItem) iter.next();

			// These clears run outside the try, so a failure here ends the loop and propagates
			// instead of being logged.
			IWorkItem beforeDao = this.ts.getWorkItem(wi.getUri());
			((Collection) beforeDao.getValue("linkedRevisions")).clear();
			((Collection) beforeDao.getValue("linkedRevisionsDerived")).clear();
			try {
				IWorkItem afterDao = this.ts.getWorkItem(wi.getUri());

				Collection linkedRevStructs = (Collection) afterDao.getValue("linkedRevisions");
				linkedRevStructs.clear();
				Collection linkedRevStructsDerived = (Collection) afterDao.getValue("linkedRevisionsDerived");
				linkedRevStructsDerived.clear();

				// Only the after state gets the revision, so the before/after pair differs by this
				// link.
				afterDao.addLinkedRevision(revision);

				NotificationEvent cEvent = new NotificationEvent("revision-linked", change.author,
						new PObjectNotificationData(change.author, wi, beforeDao, afterDao));
				// The key joins the revision name and the item URI with no separator, e.g. name
				// "57" and URI "a/b" give "57a/b"; a null name becomes "null" through
				// String.valueOf.
				addNotificationPerConfigElement(cEvent, new StringBuilder(String.valueOf(revName)).append(wi.getUri().toString()).toString(), Priorities.REVISION_LINKED, notifs);
			} catch (Exception e) {
				log.error("Unable to clone data object. Notification about linking revision " + revName + " to item " + wi.getUri()
						+ " will not be send.", e);
			}
		}
		return (Notification[]) notifs.toArray(new Notification[notifs.size()]);
	}

	@NotNull
	@Override
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		throw new UnsupportedOperationException();
	}

	@NotNull
	@Override
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		throw new UnsupportedOperationException();
	}
}
