// Stand-in for the host platform: reads (and writes) the files of one configuration id.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

public interface IDataHandler {
    Object readLocation(ILocation location, IDataHandlerContext context);

    /** The existing files, most significant (the project's) first. */
    Object readLocations(List locations, IDataHandlerContext context);

    void writeLocation(ILocation location, Object data, IDataHandlerContext context);
}
