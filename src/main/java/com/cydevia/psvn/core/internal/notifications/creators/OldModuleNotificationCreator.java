/*
 * Announces creation, update and deletion of old-style modules, each with a fixed event id and a
 * priority from Priorities. Every method builds the event from change.current and the change, and
 * lets the inherited addNotificationPerConfigElement append notifications keyed by the current
 * object's URI. The list is returned as an array, which is empty if nothing was added. Unlike
 * DocumentNotificationCreator, modifications are not split into move, status or update events.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OldModuleNotificationCreator extends AbstractNotificationCreator {
	
	public OldModuleNotificationCreator(@NotNull INotificationEventHandler eventHandler){
		super(eventHandler);
	}
	
	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		// Any modification, whatever fields changed, is reported as the single event
		// module-updated.
		List<Notification> notifications = new ArrayList<Notification>();
		String eventId = "module-updated"; //NON-NLS-1$
		int prio = Priorities.MODULE_UPDATED;
		INotificationEvent cEvent = createNE(eventId,change.current, change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}
	
	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		String eventId = "module-created"; //NON-NLS-1$
		int prio = Priorities.MODULE_CREATED;
		INotificationEvent cEvent = createNE(eventId,change.current,change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}
	
	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		String eventId = "module-deleted"; //NON-NLS-1$
		int prio = Priorities.MODULE_DELETED;
		INotificationEvent cEvent = createNE(eventId,change.current, change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}
}
