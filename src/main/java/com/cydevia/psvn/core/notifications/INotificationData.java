package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;

import org.jetbrains.annotations.Nullable;

/**
 * What a notification event is about.
 */
public interface INotificationData {

    /**
     * The project of the event's object, or null when it has none.
     */
    @Nullable
    IProject getProject();
}
