// Stand-in for the host platform: what a data handler may use while reading.
package com.cydevia.platform.repository.config;

import com.cydevia.platform.service.repository.IRepositoryService;

public interface IDataHandlerContext {
    IRepositoryService getRepositoryService();
}
