// Stand-in for the host platform: a configuration id's files are the path contributed for it (relative
// to a context's folder: "/" for the repository, "/<project>" for a project) in the context's folder and
// in the repository root, most significant first; the id's contributed data handler reads them.
package com.cydevia.platform.repository.config.internal;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepositoryConfigService implements IRepositoryConfigService {

    @Override
    public IConfig getReadConfiguration(String configId, IContextId contextId) {
        Map<String, IDataHandler> handlers = GuicePlatform.getGlobalInjector().getInstance(Key.get(new TypeLiteral<Map<String, IDataHandler>>() {
        }));
        Map<String, String> paths = GuicePlatform.getGlobalInjector().getInstance(Key.get(new TypeLiteral<Map<String, String>>() {
        }, Names.named(LOCATIONS)));
        IDataHandler handler = handlers.get(configId);
        if (handler == null || !paths.containsKey(configId)) {
            return () -> null;
        }
        IRepositoryService repository = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        List<ILocation> locations = new ArrayList<ILocation>();
        String project = contextId == null ? null : contextId.getContextName();
        for (String folder : project == null ? new String[] {"/"} : new String[] {"/" + project, "/"}) {
            ILocation loc = Location.getLocation("default", folder + "/" + paths.get(configId), null);
            if (repository.getReadOnlyConnection(loc).exists(loc)) {
                locations.add(loc);
            }
        }
        IDataHandlerContext context = () -> repository;
        Object data = handler.readLocations(locations, context);
        return () -> data;
    }

    @Override
    public <T> T executeInDataHandlerResultsCachingContext(Object[] cache, RunnableWEx<T> runnable) {
        try {
            return runnable.runWEx();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
