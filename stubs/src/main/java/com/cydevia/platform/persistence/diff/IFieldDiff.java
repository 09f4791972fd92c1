// Stand-in for the host platform: the difference of one field between two versions.
package com.cydevia.platform.persistence.diff;

import java.util.Collection;

public interface IFieldDiff {
    String getFieldName();

    boolean isCollection();

    /** For collections: the elements that only the after version has. */
    Collection getAdded();

    /** For collections: the elements that only the before version has. */
    Collection getRemoved();

    Object getBefore();

    Object getAfter();
}
