// Stand-in for the host platform: the field differences between two versions of an object.
package com.cydevia.platform.persistence.diff;

import java.util.Date;
import java.util.List;

public interface IChange {
    String getRevision();

    Date getTime();

    IFieldDiff[] getDiffs();

    List<String> getChangedFields();
}
