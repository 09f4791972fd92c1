// Stand-in for the host platform: delivers announcements through the registered announcers.
package com.cydevia.platform.announce;

import org.jetbrains.annotations.NotNull;

public interface IAnnouncerService {

    /** Sends the announcement; a failed delivery throws IllegalStateException. */
    void announce(@NotNull IAnnouncement announcement);
}
