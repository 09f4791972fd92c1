// Stand-in for the host platform: compares two versions of an object field by field.
package com.cydevia.platform.persistence.diff;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IDiffManager {
    /**
     * Diffs of the fields that differ, ignoredFields left out, in fieldOrder first; a null revision
     * takes the after version's.
     */
    IChange generateChange(String user, Date time, @Nullable String revision, IPObject before, IPObject after,
            Set ignoredFields, String[] fieldOrder);
}
