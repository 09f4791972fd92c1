// Stand-in for the host platform: the data service (objects, versions, queries, diffs, events).
package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.internal.events.EventManager;
import com.cydevia.platform.persistence.model.IObjectId;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;

import org.jetbrains.annotations.Nullable;

public interface IDataService {
    IPrototype getPrototype(String name);

    /** The object at the revision (null: the head); unresolvable when it did not exist then. */
    IPObject getVersionedInstance(IObjectId objectId, @Nullable String revision);

    /** Every version of the object, oldest first. */
    IPObjectList getObjectHistory(IPObject object);

    /** Live objects of the prototype matching "field:value AND field:value ..." (null: all), sorted by a field. */
    IPObjectList searchInstances(IPrototype prototype, @Nullable String query, @Nullable String sort);

    IPObjectList searchInstances(String prototype, @Nullable String query, @Nullable String sort);

    IDiffManager getDiffManager();

    EventManager getEventManager();

    ISecurityService getSecurityService();

    ICustomFieldsService getCustomFieldsService();

    /** The options found in field "key" of the prototype's objects in the context. */
    IEnumeration getEnumerationForKey(String prototype, String key, @Nullable IContextId contextId);

    /** The options of the enumeration found in any field of the context's objects. */
    IEnumeration getEnumerationForEnumId(IEnumType enumType, @Nullable IContextId contextId);

    void refreshEnumerations(@Nullable IContextId contextId);

    void clearCaches();
}
