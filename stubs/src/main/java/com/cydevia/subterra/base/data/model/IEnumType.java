// Stand-in for the host platform: an enumeration field type.
package com.cydevia.subterra.base.data.model;

public interface IEnumType extends IType {
    String getEnumId();
}
