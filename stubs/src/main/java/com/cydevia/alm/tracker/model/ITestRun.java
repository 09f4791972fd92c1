// Stand-in for the host platform: a test run.
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;

import java.util.Date;
import java.util.Set;

public interface ITestRun extends IUniqueObject {
    String[] FIELD_ORDER = {"id", "label", "status", "finishedOn", "groupId", "testParameters", "records"};
    Set<String> DIFF_IGNORED_FIELDS = Set.of("updated");

    String getId();

    String getLabel();

    String getGroupId();

    IUser getAuthor();

    IStatusOpt getStatus();

    Date getFinishedOn();
}
