// Stand-in for the host platform: the custom fields defined for a prototype in a context.
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ICustomFieldsService {
    /** The fields of every type (control key) of the prototype. */
    List<ICustomField> getAllCustomFields(String prototype, @Nullable IContextId contextId);

    /** The fields defined for one type (control key) of the prototype. */
    List<ICustomField> getDefinedCustomFields(String prototype, @Nullable IContextId contextId, @Nullable Object controlKey);
}
