/*
 * Builds notifications for changes to documents. A modification is classified first: if the name
 * derived from the local id differs between the two sides, it is a move and only the move event is
 * sent. Otherwise a status change adds status-changed notifications filtered per config element,
 * and the inherited update announcements are added every time. Creation, deletion and move each
 * send one fixed event id at its fixed priority through addNotificationPerConfigElement, keyed by
 * the current object's URI. Every method fills a local list and returns it as an array, which is
 * empty when nothing matched.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

/**
 * 
 * Creates a notification based on the changed document
 */
public class DocumentNotificationCreator extends AbstractDocumentNotificationCreator {

	public DocumentNotificationCreator(@NotNull INotificationEventHandler eventHandler) {
		super(eventHandler);
	}
	
	
	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		// A move suppresses the status and update announces for the same change, so a renamed
		// document whose status also changed reports only the move.
		if (isMove(change)){
			createMovedAnnounces(change,notifications);
		}else{
			// Status notifications are added before the update ones, which fixes their order in
			// the returned array.
			if (isStatusChange(change)){
				createStatusChangeAnnounces(change,notifications);
			}
			createUpdateAnnounces(change,notifications);
		}
		return notifications.toArray(new Notification[notifications.size()]);
	}

	private void createMovedAnnounces(@NotNull ChangeInfo change, @NotNull List<Notification> notifications) {
		String eventId = "document-moved"; //NON-NLS-1$
		int prio = Priorities.DOCUMENT_MOVED;
		INotificationEvent cEvent = createNE(eventId,change.current, change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
	}


	private void createStatusChangeAnnounces(@NotNull ChangeInfo change, @NotNull List<Notification> notifications) {
		// Both sides are cast to IModule, so the change must carry non-null before and after
		// documents.
		IStatusOpt statusBefore = ((IModule)change.before).getStatus();
		IStatusOpt statusAfter = ((IModule)change.after).getStatus();
		String eventId = "document-status-changed"; //NON-NLS-1$
		INotificationEvent statusNE =createNE(eventId,change);
		// Elements are fetched for a status event with no element bound. Each is kept only if
		// matchesStatusFilter accepts the before/after status pair, and the event is then rebuilt
		// with that element bound.
		List<Element> configElements = eventHandler.getConfigElements(statusNE);
		for(Element configElement:configElements){
			if (matchesStatusFilter(statusBefore,statusAfter,configElement)){
				// getPriority receives the element and DOCUMENT_STATUS_CHANGED as the default.
				int priority = getPriority(configElement, Priorities.DOCUMENT_STATUS_CHANGED);
				INotificationEvent statusEvent = createNE(eventId, change,configElement);
				createNotification(notifications, change.current, priority, statusEvent, configElement);
			}
		}
	}

	private void createNotification(@NotNull List<Notification> notifications, @NotNull IPObject obj, int priority,
			@NotNull INotificationEvent ne, @NotNull Element configElement) {
		// obj is replaced by the instance the data service returns for a null revision, so the
		// notification URI comes from that instance rather than the one passed in.
		obj = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), null);
		String subject = getSubject(ne,configElement);
		IAnnouncement[] announcementArray = eventHandler.handleEventPerUser(ne, subject, configElement);
		// A null array from the handler adds nothing to the list.
		if (announcementArray!=null){
			for (IAnnouncement element:announcementArray){
				Notification notification = new Notification(obj.getUri().toString(), priority, element);
				notifications.add(notification);
			}
		}
		
	}

	/**
	 * A move is detected by comparing the names ModuleUtils derives from each side's local id;
	 * both before and after must be non-null here.
	 */
	private boolean isMove(ChangeInfo change) {
		String nameAfter = ModuleUtils.getModuleNameWithSpace(change.after.getLocalId());
		String nameBefore = ModuleUtils.getModuleNameWithSpace(change.before.getLocalId());
		return (!nameAfter.equals(nameBefore));
	}
	
	private boolean isStatusChange(ChangeInfo change){
		IStatusOpt statusBefore = ((IModule)change.before).getStatus();
		IStatusOpt statusAfter = ((IModule)change.after).getStatus();
		// The statuses are compared with ObjectUtils.equalsWithNull, and a status change is
		// reported only when that test finds them different.
		return (!ObjectUtils.equalsWithNull(statusBefore, statusAfter));
	}

	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		String eventId = "document-created"; //NON-NLS-1$
		int prio = Priorities.DOCUMENT_CREATED;
		INotificationEvent cEvent = createNE(eventId,change.current,change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}

	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		String eventId = "document-deleted"; //NON-NLS-1$
		int prio = Priorities.DOCUMENT_DELETED;
		INotificationEvent cEvent = createNE(eventId,change.current,change);
		this.addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}

}
