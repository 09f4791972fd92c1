// Stand-in for the host platform: a custom field definition.
package com.cydevia.subterra.base.data.model;

public interface ICustomField {
    IType getType();
}
