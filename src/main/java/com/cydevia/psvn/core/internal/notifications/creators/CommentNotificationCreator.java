/*
 * Supplies the work-item comment variant of ContentNotificationCreator: its event names for added
 * and removed comments, the "workItem" property that leads to the commented item, and the lowest
 * priority, 0.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

public class CommentNotificationCreator extends ContentNotificationCreator {

  public CommentNotificationCreator(INotificationEventHandler eventHandler, IRepositoryService repositoryService) {
    super(eventHandler, repositoryService);
  }

  @Override
  protected String getCreatedEventName() {
    return "workitem-commented";
  }

  @Override
  protected String getDeletedEventName() {
    return "workitem-comment-removed";
  }

  @Override
  protected String getWorkItemKey() {
    return "workItem";
  }

  /**
   * WORK_ITEM_COMMENTED is 0, the same priority used for work records, watchers and linked-item
   * updates.
   */
  @Override
  protected int getNotificationPriority() {
    return Priorities.WORK_ITEM_COMMENTED;
  }

}
