// Stand-in for the host platform: the repository (the folder named by com.cydevia.repository).
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public interface IRepositoryService {
    IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location);

    IRepositoryReadOnlyConnection getReadOnlyConnection(String repositoryName);

    IRepositoryConnection getConnection(ILocation location);
}
