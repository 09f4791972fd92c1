package com.cydevia.psvn.core.notifications;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * One event (e.g. "workitem-created") raised by a creator.
 */
public interface INotificationEvent {

    String getId();

    /**
     * Localized name of the event.
     */
    String getName();

    INotificationData getNotificationData();

    /**
     * Id of the user who caused the event.
     */
    @Nullable
    String getUserId();

    /**
     * Whether the attributes of a configuration element (name to value) select this event.
     */
    boolean matchesParams(Map params);

    /**
     * The configuration element that the event was raised for, or null.
     */
    @Nullable
    Element getConfig();
}
