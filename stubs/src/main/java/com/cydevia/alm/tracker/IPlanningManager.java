// Stand-in for the host platform: working calendars (preloaded only for an activated product).
package com.cydevia.alm.tracker;

public interface IPlanningManager {
    Object getDefaultWorkingCalendar();

    Object getWorkingCalendarForUser(String userId, boolean create);
}
