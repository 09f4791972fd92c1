package com.cydevia.psvn.core.notifications;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of recipient, named in the targets configuration by its tag name.
 */
public interface ITarget {

    /**
     * The tag of the configuration element that selects this target, e.g. "current-assignee".
     */
    String getTagName();

    /**
     * The attribute of the configuration element that holds the target's parameter, or null.
     */
    @Nullable
    String getParamId();

    /**
     * User ids or plain e-mail addresses for the event.
     */
    Set getNotificationTargets(INotificationEvent event, @Nullable String paramValue) throws Exception;
}
