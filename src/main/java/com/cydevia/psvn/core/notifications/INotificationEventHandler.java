package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.announce.IAnnouncement;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Turns notification events into announcements for the recipients that the configuration names.
 */
public interface INotificationEventHandler {

    /**
     * Tag names of the registered targets.
     */
    Set getTargets();

    @Nullable
    IAnnouncement handleEvent(INotificationEvent event, @Nullable String subject, @Nullable Element configElement);

    @Nullable
    IAnnouncement[] handleEventPerUser(INotificationEvent event, @Nullable String subject, @Nullable Element configElement);

    IAnnouncement[] handleEvents(List events);

    NotificationSettings getNotificationSettings();

    /**
     * The configuration elements that match the event.
     */
    List<Element> getConfigElements(INotificationEvent event);

    @Nullable
    List<Element> getConfigElements(String eventId, @Nullable IProject project);

    String[] getTargetEmails(INotificationEvent event, Element configElement);
}
