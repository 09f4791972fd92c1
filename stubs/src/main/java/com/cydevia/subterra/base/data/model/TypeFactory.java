// Stand-in for the host platform: gives the one type object per enumeration id and per item type.
package com.cydevia.subterra.base.data.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class TypeFactory {
    private static final TypeFactory instance = new TypeFactory();
    private final Map<Object, IType> types = new ConcurrentHashMap<Object, IType>();

    @NotNull
    public static TypeFactory getInstance() {
        return instance;
    }

    @NotNull
    public IEnumType getEnumType(@NotNull String enumId) {
        return (IEnumType) types.computeIfAbsent(enumId, id -> new IEnumType() {
            @Override
            public String getEnumId() {
                return enumId;
            }

            @Override
            public String toString() {
                return "enum:" + enumId;
            }
        });
    }

    @NotNull
    public IListType getListType(@NotNull IType itemType) {
        return (IListType) types.computeIfAbsent(java.util.Arrays.asList("list", itemType), k -> new IListType() {
            @Override
            public IType getItemType() {
                return itemType;
            }

            @Override
            public String toString() {
                return "list:" + itemType;
            }
        });
    }
}
