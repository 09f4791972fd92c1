/*
 * Turns the creation or deletion of a content object that belongs to a work item into
 * notifications about that owning work item. Creation and deletion both go through
 * createAddedRemovedNotification. It reads the owner from the field named by getWorkItemKey and
 * reloads the owner. It then builds a work item ChangeInfo whose revision pair brackets the
 * content change, using the repository connection. Each config element that passes the work item
 * filter yields one Notification per announcement, and notifications for linked work items are
 * appended afterwards. Subclasses supply the event names, the owner field key and the default
 * priority, while modifications yield nothing.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public abstract class ContentNotificationCreator extends AbstractNotificationCreator {
	private static Logger log = Logger.getLogger(ContentNotificationCreator.class);
	/**
	 * Set to true when createAddedRemovedNotification catches an exception; read through
	 * hasFailed.
	 */
	private boolean failed = false;
	/**
	 * Used only by getRepoConnection to open read-only connections at the work item's location.
	 */
	private IRepositoryService repositoryService;
	
	public ContentNotificationCreator(INotificationEventHandler eventHandler,IRepositoryService repositoryService){
		super(eventHandler);
		this.repositoryService=repositoryService;
	}
	

	@Override
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		return createAddedRemovedNotification(change,true, getCreatedEventName());
	}
	
	@Override
	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		// Changes to existing content produce no notifications; only creation and deletion of the
		// content are announced.
		return new Notification[0];
	}

	@Override
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		return createAddedRemovedNotification(change,false, getDeletedEventName());
	}
	
	/**
	 * abstract method for the event sent when the content is added
	 * @return eventId
	 */
	protected abstract String getCreatedEventName();
	/**
	 * abstract method for the event sent when the content is removed
	 * @return eventId
	 */
	protected abstract String getDeletedEventName();
	/**
	 * abstract method for the key of the field holding the owning workitem
	 * @return field key
	 */
	protected abstract String getWorkItemKey();
	/**
	 * getter for the priority of the notification for workitem notification 
	 * @return priority
	 */
	protected abstract int getNotificationPriority();
	
	private Notification[] createAddedRemovedNotification(ChangeInfo change, boolean created, String eventName) {
		IWorkItem wi =null;
		try{
			// A created object is read from the after state and a deleted one from the before
			// state, the side of the change that holds it.
			IPObject obj = created?change.after:change.before;
			IWorkItem revWI = (IWorkItem)obj.getValue(getWorkItemKey());
			// An attachment whose owner field is null yields an empty array instead of a
			// notification.
			if (revWI==null)
			{
				if(obj instanceof IAttachment)
				{
					return new Notification[0];
				}
			}
			// The owner is looked up again through its data service with a null revision; that
			// instance supplies the filter, URI and location, while revWI is kept for its
			// revision.
			wi = (IWorkItem) revWI.getDataSvc().getVersionedInstance(revWI.getObjectId(), null);
			// If the looked-up owner can't be resolved, nothing is announced.
			if(wi.isUnresolvable()){
				return new Notification[0];
			}
			String afterRev;
			String beforeRev;
			// On creation the owner's revision is the after state and the repository gives the
			// state before it; on deletion it is the before state and the next state is looked up.
			// For example, content added with revWI at revision "120" gives the pair
			// (getPreviousState("120"), "120").
			if (created){
				afterRev = revWI.getRevision();
				beforeRev =getRepoConnection(wi).getPreviousState(afterRev);
			}else{
				beforeRev = revWI.getRevision();
				afterRev = getRepoConnection(wi).getNextState(beforeRev);
			}
			// The derived change carries the work item in place of the content, so filters and
			// templates see the owner.
			ChangeInfo wiChange = ChangeInfo.create(change, wi, beforeRev, afterRev);
			List<Notification> notifs = new ArrayList<Notification>();
			INotificationEvent cEvent = createNE(eventName, wiChange);
			// Config elements are those the event handler returns for the plain event; each is
			// then kept only if WorkitemNotificationCreator.checkFilter accepts it for the work
			// item.
			List<Element> configElements = eventHandler.getConfigElements(cEvent);
			for(Element element:configElements) {
				if (WorkitemNotificationCreator.checkFilter(element,wi)){
					// getPriority receives the element and the subclass's default priority.
					int priority = getPriority(element,getNotificationPriority());
					// A new event per element keeps the id, user and data of cEvent but binds this
					// element, so the subject and per-user handling use that element's settings.
					INotificationEvent newEvent = new NotificationEvent(cEvent.getId(), cEvent.getUserId(), cEvent.getNotificationData(), element);
					String subject = getSubject(newEvent,element);
					IAnnouncement[] announcement = eventHandler.handleEventPerUser(newEvent, subject, element);
					// A null array from the handler gives no notifications; otherwise each
					// announcement becomes one Notification keyed by the work item URI.
					if (announcement!=null){
						for(IAnnouncement singleAnnouncement:announcement){
							Notification result = new Notification(wi.getUri().toString(),priority, singleAnnouncement);
							notifs.add(result);
						}
					}
				}
			}
			// Notifications for linked work items are appended to the same list; the third
			// argument is true for deletions and false for creations.
			new WorkitemNotificationCreator(eventHandler).createLinkedWINotifications(notifs, wiChange,!created);
			Notification[] notifArr =new Notification[notifs.size()];
			notifs.toArray(notifArr);
			return notifArr;
		}catch(Exception e){
			log.error("Error while processing notification for "+wi, e);
			failed = true;
			return new Notification[]{};
		}
	}
	
	
	/**
	 * 
	 * @return true if the internal processing failed
	 */
	public boolean hasFailed() {
		// The flag belongs to this creator; nothing here resets it.
		return failed;
	}
	/**
	 * Reads the work item's "location" field and opens a read-only repository connection there,
	 * used for the previous and next revision lookups.
	 */
	protected IRepositoryReadOnlyConnection getRepoConnection(IWorkItem wi) {
		ILocation loc = (ILocation)wi.getValue("location");
		return repositoryService.getReadOnlyConnection(loc);
	}
	
}
