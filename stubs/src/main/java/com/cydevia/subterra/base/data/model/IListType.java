// Stand-in for the host platform: a multi-valued field type.
package com.cydevia.subterra.base.data.model;

public interface IListType extends IType {
    IType getItemType();
}
