// Stand-in for the host platform: the type of persistent objects, e.g. "WorkItem".
package com.cydevia.platform.persistence.model;

public interface IPrototype {
    String getName();
}
