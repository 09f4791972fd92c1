// Stand-in for the host platform: reading the repository folder and its revisions.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IRepositoryReadOnlyConnection {
    InputStream getContent(ILocation location);

    boolean exists(ILocation location);

    List<ILocation> getSubLocations(ILocation location, boolean recursive);

    String getCurrentRepositoryState();

    /** The revision before, or null before the first. */
    @Nullable
    String getPreviousState(String revision);

    /** The revision after, or null after the last. */
    @Nullable
    String getNextState(String revision);
}
