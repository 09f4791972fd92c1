// Stand-in for the host platform: context ids, the global one of a repository and one per project.
package com.cydevia.subterra.base.data.identification;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContextId implements IContextId {
    private final String repositoryName;
    private final String contextName;

    private ContextId(@NotNull String repositoryName, @Nullable String contextName) {
        this.repositoryName = repositoryName;
        this.contextName = contextName;
    }

    @NotNull
    public static IContextId getGlobalContextId(@NotNull String repositoryName) {
        return new ContextId(repositoryName, null);
    }

    /** The context of a project; a null project gives the global context of "default". */
    @NotNull
    public static IContextId getContextId(@Nullable String projectId) {
        return new ContextId("default", projectId);
    }

    @Override
    @Nullable
    public String getContextName() {
        return contextName;
    }

    @Override
    public String toNormalizedString() {
        return repositoryName + (contextName == null ? "" : "/" + contextName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContextId && ((ContextId) o).repositoryName.equals(repositoryName)
                && Objects.equals(((ContextId) o).contextName, contextName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryName, contextName);
    }

    @Override
    public String toString() {
        return toNormalizedString();
    }
}
