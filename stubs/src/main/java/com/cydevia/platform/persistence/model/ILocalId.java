// Stand-in for the host platform: an object's id within its context, optionally pinned to a revision.
package com.cydevia.platform.persistence.model;

import org.jetbrains.annotations.Nullable;

public interface ILocalId {
    String getObjectName();

    @Nullable
    String getRevision();

    ILocalId removeRevision();
}
