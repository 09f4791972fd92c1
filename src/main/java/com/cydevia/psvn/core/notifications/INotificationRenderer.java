package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.announce.Announcement;

/**
 * Builds the announcement (subject and body) of an event.
 */
public interface INotificationRenderer {

    Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception;

    Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception;
}
