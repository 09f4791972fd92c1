// Stand-in for the host platform: an announcement that a creator made for a change, with its id and priority.
package com.cydevia.platform.persistence.notifications;

import com.cydevia.platform.announce.IAnnouncement;

public class Notification {
    private final String id;
    private final int priority;
    private final IAnnouncement announcement;

    public Notification(String id, int priority, IAnnouncement announcement) {
        this.id = id;
        this.priority = priority;
        this.announcement = announcement;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public IAnnouncement getAnnouncement() {
        return announcement;
    }
}
