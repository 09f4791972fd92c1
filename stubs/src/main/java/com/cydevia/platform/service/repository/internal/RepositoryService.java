// Stand-in for the host platform: the repository is the plain folder named by system property
// com.cydevia.repository; a location is a path in it. Its revisions are the data service's commits.
package com.cydevia.platform.service.repository.internal;

import com.cydevia.platform.persistence.internal.InMemoryDataService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RepositoryService implements IRepositoryService, IRepositoryConnection {

    /** The file of a location. */
    public static File file(ILocation location) {
        String root = System.getProperty("com.cydevia.repository");
        if (root == null) {
            throw new IllegalStateException("System property com.cydevia.repository is not set");
        }
        return new File(root, location.getLocationPath());
    }

    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation location) {
        return this;
    }

    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(String repositoryName) {
        return this;
    }

    @Override
    public IRepositoryConnection getConnection(ILocation location) {
        return this;
    }

    @Override
    public InputStream getContent(ILocation location) {
        try {
            return Files.newInputStream(file(location).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(ILocation location) {
        return file(location).exists();
    }

    @Override
    public List<ILocation> getSubLocations(ILocation location, boolean recursive) {
        List<ILocation> result = new ArrayList<ILocation>();
        String[] names = file(location).list();
        for (String name : names == null ? new String[0] : names) {
            ILocation sub = location.append(name);
            result.add(sub);
            if (recursive) {
                result.addAll(getSubLocations(sub, true));
            }
        }
        return result;
    }

    @Override
    public void setContent(ILocation location, InputStream content) {
        try {
            File f = file(location);
            f.getParentFile().mkdirs();
            Files.copy(content, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getCurrentRepositoryState() {
        return String.valueOf(InMemoryDataService.getHeadRevision());
    }

    @Override
    @Nullable
    public String getPreviousState(String revision) {
        int r = Integer.parseInt(revision);
        return r <= 0 ? null : String.valueOf(r - 1);
    }

    @Override
    @Nullable
    public String getNextState(String revision) {
        int r = Integer.parseInt(revision);
        return r >= InMemoryDataService.getHeadRevision() ? null : String.valueOf(r + 1);
    }
}
