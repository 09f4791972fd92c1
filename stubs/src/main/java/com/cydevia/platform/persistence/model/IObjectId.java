// Stand-in for the host platform: the id of a persistent object (prototype, context and local id).
package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IObjectId {
    IContextId getContextId();

    ILocalId getLocalId();
}
