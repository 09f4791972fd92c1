// Stand-in for the host platform: the id of a context (the repository root or a project).
package com.cydevia.subterra.base.data.identification;

import org.jetbrains.annotations.Nullable;

public interface IContextId {
    /** The project id, or null for the repository's global context. */
    @Nullable
    String getContextName();

    String toNormalizedString();
}
