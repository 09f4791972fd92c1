/*
 * Announces plan creation, deletion and modification. Creation and deletion each send one fixed
 * event. A modification is diffed through PObjectNotificationData and, unless NotificationsHelper
 * says to skip it for the after plan, sends events in a set order: status changed, work items
 * added, work items removed, then plan-updated. Each event goes through the inherited addAnnounces
 * with its own priority into one shared list, returned as an array.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.NotificationsHelper;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlanNotificationCreator extends AbstractNotificationCreator {
	
	public PlanNotificationCreator(INotificationEventHandler eventHandler){
		super(eventHandler);
	}
	@NotNull
	@Override
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		addAnnounces("plan-created", change, Priorities.PLAN_CREATED, notifications);//NON-NLS-1$
		return notifications.toArray(new Notification[notifications.size()]);
	}
	
	@NotNull
	@Override
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		// Wraps the author, current object and both states so the field diff can be read through
		// getChange; a null diff gives no modification notifications.
		PObjectNotificationData data = new PObjectNotificationData(change.author, change.current, change.before, change.after);
		IChange dataChange = data.getChange();
		// skipPlanNotification decides from the diff and the after plan whether to stay silent;
		// change.after goes through ObjectUtils.notNull before the cast to IPlan.
		if (dataChange!=null && !new NotificationsHelper(dataChange).skipPlanNotification((IPlan)ObjectUtils.notNull(change.after))) {
			// A plan-status-changed event is added only when "status" is among the changed field
			// names.
			if (dataChange.getChangedFields().contains("status")) { //NON-NLS-1$
				addAnnounces(new NotificationEvent("plan-status-changed", change.author, data), change, Priorities.PLAN_STATUS_CHANGED, notifications); //NON-NLS-1$
			}
			// Added and removed records are checked separately. A change that both adds and
			// removes work items sends both events, so one added and one removed record gives
			// plan-workitem-added, then plan-workitem-removed, then plan-updated.
			IFieldDiff recordDiff = new NotificationsHelper(dataChange).getFieldDiff("records"); //NON-NLS-1$
			if (recordDiff!=null) {
				if (!CollectionsUtil.isEmptyOrNull(recordDiff.getAdded())) {
					addAnnounces(new NotificationEvent("plan-workitem-added", change.author, data), change, Priorities.PLAN_WORKITEM_ADDED, notifications); //NON-NLS-1$
				}
				if (!CollectionsUtil.isEmptyOrNull(recordDiff.getRemoved())) {
					addAnnounces(new NotificationEvent("plan-workitem-removed", change.author, data), change, Priorities.PLAN_WORKITEM_REMOVED, notifications); //NON-NLS-1$
				}
			} 
			// plan-updated is added for every modification that was not skipped, on top of any
			// specific events above.
			addAnnounces(new NotificationEvent("plan-updated", change.author, data), change, Priorities.PLAN_UPDATED, notifications); //NON-NLS-1$
		}
		return notifications.toArray(new Notification[notifications.size()]);
	}

	@NotNull
	@Override
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		addAnnounces("plan-deleted", change, Priorities.PLAN_DELETED, notifications); //NON-NLS-1$
		return notifications.toArray(new Notification[notifications.size()]);
	}
}
