// Stand-in for the host platform: writing to the repository folder.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public interface IRepositoryConnection extends IRepositoryReadOnlyConnection {
    void setContent(ILocation location, InputStream content);
}
