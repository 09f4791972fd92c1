// Stand-in for the host platform: the contexts (repository, project groups, projects).
package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public interface IContextService {
    @NotNull
    IContext getContextforId(@NotNull IContextId contextId);
}
