// Stand-in for the host platform: configurations by id, read by the data handler contributed for the id.
package com.cydevia.platform.repository.config;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.subterra.base.data.identification.IContextId;

public interface IRepositoryConfigService {
    /** Contribution keys in the global injector: MapBinder of config id to IDataHandler, and of config id
     *  to the file path (relative to a context's folder) named by this annotation. */
    String LOCATIONS = "com.cydevia.config.locations";

    IConfig getReadConfiguration(String configId, IContextId contextId);

    <T> T executeInDataHandlerResultsCachingContext(Object[] cache, RunnableWEx<T> runnable);
}
