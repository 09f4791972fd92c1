// Stand-in for the host platform: the options of an enumeration in a context.
package com.cydevia.platform.persistence;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IEnumeration {
    List<IEnumOption> getAllOptions();

    /** The options available for the control key (for example a work item type). */
    List<IEnumOption> getAvailableOptions(@Nullable Object controlKey);
}
