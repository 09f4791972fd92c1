// Stand-in for the host platform: a persistent object (one version of it). Every model interface
// extends it; the in-memory data service backs each version with one field-map proxy (see
// com.cydevia.platform.persistence.internal.PObjects for the convention).
package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.Nullable;

public interface IPObject {
    IPrototype getPrototype();

    IObjectId getObjectId();

    ILocalId getLocalId();

    IContextId getContextId();

    /** E.g. "WorkItem:P/WI-1". */
    String getUri();

    /** The revision this version is seen at. */
    @Nullable
    String getRevision();

    IDataService getDataSvc();

    /** The field's value (referenced objects resolved), or null. */
    @Nullable
    Object getValue(String field);

    /** True when the object does not exist (never created, or deleted). */
    boolean isUnresolvable();

    void resolve();

    void forget();
}
