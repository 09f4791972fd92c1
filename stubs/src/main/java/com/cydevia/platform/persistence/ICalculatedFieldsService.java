// Stand-in for the host platform: recalculates calculated fields at startup.
package com.cydevia.platform.persistence;

public interface ICalculatedFieldsService {
    void startup();
}
