/*
 * Produces work-item notifications for attachment changes. For creation and deletion, it plugs
 * event names, the property key that leads to the owning work item, and a priority into
 * ContentNotificationCreator. It overrides modification so that an attachment update becomes a
 * single "workitem-attachment-updated" event about the owning work item, not about the attachment
 * itself.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AttachmentNotificationCreator extends ContentNotificationCreator {
  private static final Logger log = Logger.getLogger(AttachmentNotificationCreator.class);

  public AttachmentNotificationCreator(INotificationEventHandler eventHandler, IRepositoryService repositoryService) {
    super(eventHandler, repositoryService);
  }

  @Override
  protected String getCreatedEventName() {
    return "workitem-attachment-added";
  }

  @Override
  protected String getDeletedEventName() {
    return "workitem-attachment-removed";
  }

  @Override
  protected String getWorkItemKey() {
    return "workItem";
  }

  @Override
  protected int getNotificationPriority() {
    return Priorities.WORK_ITEM_ATTACHMENT;
  }

  @Override
  @NotNull
  public Notification[] createModificationAnnounces(@NotNull ChangeInfo change) {
    try {
      IPObject dao = change.after;
      IWorkItem revWI = (IWorkItem)dao.getValue(getWorkItemKey());
      // Loads the work item again through its data service by object id, passing null as the
      // revision.
      IWorkItem wi = (IWorkItem)revWI.getDataSvc().getVersionedInstance(revWI.getObjectId(), null);
      String beforeRev = change.before.getRevision();
      String afterRev = change.after.getRevision();
      ChangeInfo wiChange = ChangeInfo.create(change, wi, beforeRev, afterRev);
      IPObjectList attachments = ((IWorkItem)wiChange.before).getAttachments();
      // The attachment as it was at the "before" revision, removed from the earlier work item's
      // attachment list below.
      IPObject beforeAtt = dao.getDataSvc().getVersionedInstance(dao.getObjectId(), beforeRev);
      // remove attachment versioned before update
      attachments.remove(beforeAtt);
      List notifications = new ArrayList();
      INotificationEvent event = createNE("workitem-attachment-updated", wiChange);
      addNotificationPerConfigElement(event, wi.getUri().toString(), getNotificationPriority(), notifications);
      return (Notification[])notifications.toArray(new Notification[notifications.size()]);
    } catch (Exception e) {
      log.error("Error while processing notification for the update of " + change.current, e);
      return new Notification[0];
    }
  }

}
