// Stand-in for the host platform: makes the notifications of one object's changes; bound per prototype.
package com.cydevia.platform.persistence.notifications;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface INotificationCreator {
    @NotNull
    Notification[] createCreationAnnounces(@NotNull ChangeInfo change);

    @NotNull
    Notification[] createModificationAnnounces(@NotNull ChangeInfo change);

    @NotNull
    Notification[] createDeletionAnnounces(@NotNull ChangeInfo change);

    /** Gets all notifications of one commit and may remove some of them. */
    void filterGroupedNotifications(@NotNull Collection<IChangeNotification> changeNotifications);

    /** A notification with the change it was made for. */
    interface IChangeNotification {
        ChangeInfo getChange();

        Notification getNotification();
    }
}
