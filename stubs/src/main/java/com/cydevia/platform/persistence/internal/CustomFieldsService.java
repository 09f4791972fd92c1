// Stand-in for the host platform: custom field definitions, in memory.
// Host API: define("WorkItem", contextId, typeOption /* null: every type */, "severity", TypeFactory.getInstance().getEnumType("severity"));
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public class CustomFieldsService implements ICustomFieldsService {
    private record Definition(String prototype, @Nullable IContextId contextId, @Nullable Object controlKey, String id, IType type)
            implements ICustomField {
        @Override
        public IType getType() {
            return type;
        }
    }

    private final List<Definition> definitions = new CopyOnWriteArrayList<Definition>();

    public void define(String prototype, @Nullable IContextId contextId, @Nullable Object controlKey, String id, IType type) {
        definitions.add(new Definition(prototype, contextId, controlKey, id, type));
    }

    @Override
    public List<ICustomField> getAllCustomFields(String prototype, @Nullable IContextId contextId) {
        return find(prototype, contextId, null, true);
    }

    @Override
    public List<ICustomField> getDefinedCustomFields(String prototype, @Nullable IContextId contextId, @Nullable Object controlKey) {
        return find(prototype, contextId, controlKey, false);
    }

    private List<ICustomField> find(String prototype, @Nullable IContextId contextId, @Nullable Object controlKey, boolean all) {
        List<ICustomField> result = new ArrayList<ICustomField>();
        for (Definition d : definitions) {
            if (d.prototype.equals(prototype) && Objects.equals(d.contextId, contextId)
                    && (all || d.controlKey == null || d.controlKey.equals(controlKey))) {
                result.add(d);
            }
        }
        return result;
    }
}
