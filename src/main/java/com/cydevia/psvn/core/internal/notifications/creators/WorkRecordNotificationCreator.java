/*
 * Adapts the inherited content notification logic to work records: it supplies the
 * "workitem-workrecord-added" and "workitem-workrecord-removed" event names, the "workItem" key
 * and the work-record priority, and passes the handler and repository service to the superclass.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

public class WorkRecordNotificationCreator extends ContentNotificationCreator {

	public WorkRecordNotificationCreator(INotificationEventHandler eventHandler, IRepositoryService rs) {
		super(eventHandler, rs);
	}

	@Override
	protected String getCreatedEventName() {
		return "workitem-workrecord-added";
	}

	@Override
	protected String getDeletedEventName() {
		return "workitem-workrecord-removed";
	}

	@Override
	protected String getWorkItemKey() {
		return "workItem";
	}

	@Override
	protected int getNotificationPriority() {
		return Priorities.WORK_ITEM_WORK_RECORD_ADDED;
	}
}
