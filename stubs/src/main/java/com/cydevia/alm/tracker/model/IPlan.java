// Stand-in for the host platform: a plan; it has started once its "startedOn" field is set.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.DateOnly;

import java.util.Set;

public interface IPlan extends IUniqueObject {
    String[] FIELD_ORDER = {"id", "label", "status", "startDate", "dueDate", "startedOn", "records", "description"};
    Set<String> DIFF_IGNORED_FIELDS = Set.of();

    String getId();

    String getLabel();

    IUser getAuthor();

    IStatusOpt getStatus();

    DateOnly getDueDate();

    default boolean wasStarted() {
        return getValue("startedOn") != null;
    }
}
