// Stand-in for the host platform: the contexts. The global context of a repository has its
// configuration at the repository root, a project's context at the project's folder "/<project id>".
// Inside a LocationCacheContext the locations are cached.
package com.cydevia.platform.context.internal;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ContextService implements IContextService {
    @Override
    @NotNull
    public IContext getContextforId(@NotNull IContextId contextId) {
        Map<Object, Object> cache = LocationCacheContext.getCache();
        ILocation cached = cache == null ? null : (ILocation) cache.get(contextId);
        if (cached != null) {
            return () -> cached;
        }
        String name = contextId.getContextName();
        String normalized = contextId.toNormalizedString();
        String repository = name == null ? normalized : normalized.substring(0, normalized.length() - name.length() - 1);
        ILocation location = Location.getLocation(repository, name == null ? "/" : "/" + name, null);
        if (cache != null) {
            cache.put(contextId, location);
        }
        return () -> location;
    }
}
