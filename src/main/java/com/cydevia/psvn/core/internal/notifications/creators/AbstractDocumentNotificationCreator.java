/*
 * Base for creators of document notifications. It adds the shared handling of updates: one
 * "document-updated" event, built from the current state of the changed object and fanned out per
 * configuration element under the object's URI at DOCUMENT_UPDATED priority.
 */
package com.cydevia.psvn.core.internal.notifications.creators;

import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.psvn.core.internal.notifications.Priorities;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDocumentNotificationCreator extends AbstractNotificationCreator
{
  protected AbstractDocumentNotificationCreator(@NotNull INotificationEventHandler eventHandler)
  {
    super(eventHandler);
  }

  protected void createUpdateAnnounces(@NotNull ChangeInfo change, @NotNull List notifications)
  {
    String eventId = "document-updated";
    int prio = Priorities.DOCUMENT_UPDATED;
    INotificationEvent cEvent = createNE(eventId, change.current, change);
    // Notifications are appended to the caller's list; nothing is returned.
    addNotificationPerConfigElement(cEvent, change.current.getUri().toString(), prio, notifications);
  }

}
