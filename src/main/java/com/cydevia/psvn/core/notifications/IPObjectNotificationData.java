package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.Nullable;

/**
 * Notification data of a persistent object: the target and its states before and after the change.
 */
public interface IPObjectNotificationData extends INotificationData {

    /**
     * The field differences of an update, null for a creation or deletion.
     */
    @Nullable
    IChange getChange();

    IPObject getTargetObject();

    @Nullable
    IPObject getAfter();

    @Nullable
    IPObject getBefore();

    boolean isCreate();

    boolean isUpdate();

    boolean isDelete();
}
