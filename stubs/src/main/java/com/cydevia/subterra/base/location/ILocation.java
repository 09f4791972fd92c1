// Stand-in for the host platform: a path in a repository.
package com.cydevia.subterra.base.location;

public interface ILocation {
    String getRepositoryName();

    /** The path from the repository root, starting with "/". */
    String getLocationPath();

    ILocation append(String relativePath);
}
