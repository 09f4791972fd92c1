/*
 * Announces comments being added to or removed from a document, with one fixed event id for each
 * case and no notifications for edits. Both paths share createAddedRemovedNotification. It builds
 * the event from the change's current object and lets the inherited
 * addNotificationPerConfigElement append notifications keyed by that object's URI.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ModuleCommentNotificationCreator extends AbstractNotificationCreator {
	private final static Logger log = Logger.getLogger(ModuleCommentNotificationCreator.class);
	
	public ModuleCommentNotificationCreator(INotificationEventHandler eventHandler){
		super(eventHandler);
	}

	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		return createAddedRemovedNotification(change, true, "document-commented");
	}

	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		return createAddedRemovedNotification(change, false, "document-comment-removed");
	}

	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		return new Notification[0];
	}
	
	private Notification[] createAddedRemovedNotification(ChangeInfo change, boolean created, String eventName) {
		IPObject obj = null;
		try {
			// obj is used only in the error log message; the event and the notification key both
			// come from change.current.
			obj = created ? change.after : change.before;
			List<Notification> notifs = new ArrayList<Notification>();
			INotificationEvent cEvent = createNE(eventName, change.current, change);
			// The priority is DOCUMENT_COMMENTED for an added comment and DOCUMENT_COMMENT_REMOVED
			// for a removed one.
			this.addNotificationPerConfigElement(cEvent,change.current.getUri().toString(), created ? Priorities.DOCUMENT_COMMENTED : Priorities.DOCUMENT_COMMENT_REMOVED, notifs);
			return notifs.toArray(new Notification[notifs.size()]);
		} catch (Exception e) {
			log.error("Error while processing notification for " + obj, e);
			return new Notification[] {};
		}
	}
}
