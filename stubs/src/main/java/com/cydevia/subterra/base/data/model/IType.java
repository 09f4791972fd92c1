// Stand-in for the host platform: the type of a field.
package com.cydevia.subterra.base.data.model;

public interface IType {
}
