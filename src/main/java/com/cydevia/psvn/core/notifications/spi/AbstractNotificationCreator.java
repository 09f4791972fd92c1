/*
 * Shared base for notification creators that turn persistence changes into announcement
 * notifications. Subclasses build a notification event from a ChangeInfo with createNE and pass it
 * to addAnnounces or addNotificationPerConfigElement. That method asks the event handler for
 * matching config elements and, for each one, derives a priority and a subject and lets the
 * handler build the announcement. The handler is the one collaborator shared by every path.
 * Helpers compare objects across revisions, compute set differences and apply status filters from
 * config attributes.
 */
package com.cydevia.psvn.core.notifications.spi;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.AnnouncementSubjectParser;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public abstract class AbstractNotificationCreator implements INotificationCreator {
	/**
	 * Shared zero-length array for creators that produce nothing.
	 */
	protected static final Notification[] NO_NOTIFICATIONS = new Notification[0];

	protected final INotificationEventHandler eventHandler;

	public AbstractNotificationCreator(INotificationEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Hook that subclasses may override to prune grouped notifications. The default leaves the
	 * collection untouched.
	 */
	public void filterGroupedNotifications(@NotNull Collection<INotificationCreator.IChangeNotification> changeNotifications) {
		// Nothing by default.
	}


	protected INotificationEvent createNE(String name, ChangeInfo change) {
		// The after state is the target unless it is null, as for a deletion, in which case the
		// before state stands in.
		final IPObject target = change.after != null ? change.after : change.before;
		return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after));
	}

	protected INotificationEvent createNE(String name, ChangeInfo change, Element element) {
		final IPObject target = change.after != null ? change.after : change.before;
		return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after), element);
	}

	/**
	 * Lets the caller choose the target explicitly while keeping the change's before and after
	 * states.
	 */
	protected INotificationEvent createNE(String name, IPObject target, ChangeInfo change) {
		return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after));
	}


	protected IPObject getResolvedObjectOrNull(IPObject object, String revision) {
		return ChangeInfo.getResolvedObjectOrNull(object, revision);
	}


	protected void addNotification(String id,
	                               int priority,
	                               INotificationEvent ne,
	                               Collection notifications,
	                               Element el) {
		String subject = getSubject(ne, el);

		// The handler may return null, and then nothing is added. The subject passed in is null
		// when the element has no "subject" attribute.
		IAnnouncement ann = eventHandler.handleEvent(ne, subject, el);
		if (ann != null) {
			Notification not = new Notification(id, priority, ann);
			notifications.add(not);
		}
	}

	protected Set getDifference(Set setA, Set setB) {
		// Computes the symmetric difference as the union minus the intersection. Example: A={a,b}
		// and B={b,c} give a union of {a,b,c} and an intersection of {b}, so the result is {a,c}.
		// Neither input is modified.
		Set sum = new HashSet(setA);
		sum.addAll(setB);
		Set intersection = new HashSet(setA);
		intersection.retainAll(setB);
		sum.removeAll(intersection);
		return sum;
	}

	protected boolean equals(IPObject obj1, IPObject obj2) {
		// Two nulls count as equal.
		if (obj1 == null && obj2 == null) {
			return true;
		}
		if (obj1 == null || obj2 == null) {
			return false;
		}
		if (!obj1.getPrototype().equals(obj2.getPrototype())) {
			return false;
		}
		if (!obj1.getContextId().equals(obj2.getContextId())) {
			return false;
		}
		// Revisions are stripped from the local ids, so the same object seen at two revisions
		// compares equal. Prototype and context must still match.
		if (!obj1.getLocalId().removeRevision().equals(obj2.getLocalId().removeRevision())) {
			return false;
		}

		return true;
	}


	protected String getSubject(INotificationEvent ne, Element configElement) {
		String subject = null;
		if (configElement != null && configElement.hasAttribute("subject")) {
			subject = AnnouncementSubjectParser.parseSubject(configElement.getAttribute("subject"), ne);
		}
		return subject;
	}

	protected int getPriority(Element element, int defaultPriority) {
		int priority = defaultPriority;
		// The element must be non-null. A missing or non-numeric attribute keeps the default: "5"
		// yields 5, while "high" is ignored.
		if (element.hasAttribute("priority")) {
			String configPriority = element.getAttribute("priority");
			if (configPriority != null) {
				try {
					priority = Integer.parseInt(configPriority);
				} catch (Exception e) {
				}
			}
		}
		return priority;
	}

	protected void addAnnounces(INotificationEvent cEvent,
	                            ChangeInfo change,
	                            int defaultPriority,
	                            List<Notification> notifications) {
		// Uses the caller's event as the template; each config element gets its own copy.
		addNotificationPerConfigElement(cEvent, getNotificationId(change), defaultPriority, notifications);
	}


	protected void addAnnounces(String eventId, ChangeInfo change, int defaultPriority, List<Notification> notifications) {
		// Builds the event with change.current as the target, so current must be non-null here and
		// in getNotificationId.
		INotificationEvent cEvent = createNE(eventId, change.current, change);
		addNotificationPerConfigElement(cEvent, getNotificationId(change), defaultPriority, notifications);
	}

	protected String getNotificationId(ChangeInfo change) {
		// The current object's URI serves as the notification id, so all notifications from one
		// change share it.
		return change.current.getUri().toString();
	}

	protected void addNotificationPerConfigElement(INotificationEvent cEvent,
	                                               String notificationId,
	                                               int defaultEventPriority,
	                                               Collection notifications) {
		List<Element> configElements = eventHandler.getConfigElements(cEvent);

		// One notification is attempted per matching config element. Each gets a fresh event
		// carrying that element, its own priority and its own subject. No matching elements means
		// nothing is added.
		for (Element element : configElements) {
			int priority = getPriority(element, defaultEventPriority);
			addNotification(notificationId, priority, new NotificationEvent(cEvent.getId(), cEvent.getUserId(), cEvent.getNotificationData(), element), notifications, element);
		}
	}


	/**
	 * @param statusBefore  status before
	 * @param statusAfter   status after
	 * @param configElement node with filter config
	 * @return true, if Item statuses match filter
	 */
	protected boolean matchesStatusFilter(@Nullable IEnumOption statusBefore,
	                                      @Nullable IEnumOption statusAfter,
	                                      @NotNull Element configElement) {
		// A missing status becomes a null id, which matches no non-empty filter value.
		String statusIdBefore = statusBefore != null ? statusBefore.getId() : null;
		String statusIdAfter = statusAfter != null ? statusAfter.getId() : null;

		String filterStatusFrom = configElement.hasAttribute("statusFrom") ? configElement.getAttribute("statusFrom") : null;
		// An empty attribute counts the same as an absent one, meaning no constraint.
		if (ObjectUtils.emptyString(filterStatusFrom)) {
			filterStatusFrom = null;
		}
		String filterStatusTo = configElement.hasAttribute("statusTo") ? configElement.getAttribute("statusTo") : null;
		if (ObjectUtils.emptyString(filterStatusTo)) {
			filterStatusTo = null;
		}

		// Both bounds must hold. With statusFrom="open" and no statusTo, a move from open to
		// closed matches, while a move from a null status does not.
		if (filterStatusFrom != null && !filterStatusFrom.equals(statusIdBefore)) {
			return false;
		}
		if (filterStatusTo != null && !filterStatusTo.equals(statusIdAfter)) {
			return false;
		}
		return true;
	}
}
