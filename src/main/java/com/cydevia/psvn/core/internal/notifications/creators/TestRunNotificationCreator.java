/*
 * Builds notifications for test run creation, modification and deletion, choosing event names by
 * whether the run just got a finish date and, for updates, by which fields changed. Each public
 * method collects into a fresh list and returns it as an array, so the order of the addAnnounces
 * calls is the order of the result.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestRunNotificationCreator extends AbstractNotificationCreator {

	public TestRunNotificationCreator(INotificationEventHandler eventHandler) {
		super(eventHandler);
	}

	@NotNull
	@Override
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		// On creation a finish notice comes first when the new run already carries a finish date;
		// the status notice is always added.
		if (isFinish(change)) {
			addAnnounces("testrun-finished", change, Priorities.TESTRUN_FINISHED, notifications);
		}
		addAnnounces("testrun-status-changed", change, Priorities.TESTRUN_STATUS_CHANGED, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}

	@NotNull
	@Override
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		PObjectNotificationData data = new PObjectNotificationData(change.author, change.current, change.before, change.after);
		// A null change means no diff was computed, and then no notification is produced at all,
		// not even "testrun-updated".
		IChange dataChange = data.getChange();
		if (dataChange != null) {
			List<String> changedFields = dataChange.getChangedFields();
			if (changedFields.contains("status")) {
				addAnnounces(new NotificationEvent("testrun-status-changed", change.author, data), change, Priorities.TESTRUN_STATUS_CHANGED, notifications);
			}
			if (isFinish(change)) {
				addAnnounces(new NotificationEvent("testrun-finished", change.author, data), change, Priorities.TESTRUN_FINISHED, notifications);
			}
			// Added for every modification that has a diff, alongside any status or finish
			// notices.
			addAnnounces(new NotificationEvent("testrun-updated", change.author, data), change, Priorities.TESTRUN_UPDATED, notifications);
		}
		return notifications.toArray(new Notification[notifications.size()]);
	}

	@NotNull
	@Override
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change) {
		List<Notification> notifications = new ArrayList<Notification>();
		addAnnounces("testrun-deleted", change, Priorities.TESTRUN_DELETED, notifications);
		return notifications.toArray(new Notification[notifications.size()]);
	}

	/**
	 * True only when the after state has a finish date that differs from the before state's. A
	 * null or unfinished before with a set after gives true, equal dates give false, and a null
	 * after gives false whatever the before is. A finish date changed to another value also counts
	 * as finishing.
	 */
	private static boolean isFinish(ChangeInfo change) {
		ITestRun testRunAfter = (ITestRun) change.after;
		Date finishedOnAfter = testRunAfter.getFinishedOn();
		if (finishedOnAfter != null) {
			ITestRun testRunBefore = (ITestRun) change.before;
			Date finishedOnBefore = testRunBefore != null ? testRunBefore.getFinishedOn() : null;
			return !finishedOnAfter.equals(finishedOnBefore);
		}
		return false;
	}

}
