// Stand-in for the host platform: a user. Fields: id, name, email, disabledNotifications, votes and
// watches (work items).
package com.cydevia.alm.projects.model;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Set;

public interface IUser extends IPObject {
    Set<String> DIFF_IGNORED_FIELDS = Set.of("updated");

    String getId();

    String getName();

    String getEmail();

    default boolean hasDisabledNotifications() {
        return Boolean.TRUE.equals(getValue("disabledNotifications"));
    }
}
