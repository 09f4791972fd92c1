// Stand-in for the host platform: a list of persistent objects.
package com.cydevia.platform.persistence.model;

import java.util.List;

public interface IPObjectList<T extends IPObject> extends List<T> {
}
