// Stand-in for the host platform: a path in a repository (the folder named by com.cydevia.repository).
package com.cydevia.subterra.base.location;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Location implements ILocation {
    private final String repositoryName;
    private final String path;

    private Location(String repositoryName, String path) {
        this.repositoryName = repositoryName;
        String p = ("/" + path).replaceAll("/+", "/");
        this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The revision is ignored: the repository folder holds one state. */
    @NotNull
    public static ILocation getLocation(@NotNull String repositoryName, @NotNull String path, @Nullable String revision) {
        return new Location(repositoryName, path);
    }

    @Override
    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public String getLocationPath() {
        return path;
    }

    @Override
    public ILocation append(String relativePath) {
        return new Location(repositoryName, path + "/" + relativePath);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && ((Location) o).repositoryName.equals(repositoryName) && ((Location) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryName, path);
    }

    @Override
    public String toString() {
        return repositoryName + ":" + path;
    }
}
