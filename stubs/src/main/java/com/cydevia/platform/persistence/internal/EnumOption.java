// Stand-in for the host platform: an option of an enumeration (status, link role, approval status...),
// equal to another option of the same enumeration and id; printed as its id.
package com.cydevia.platform.persistence.internal;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;

import java.util.Objects;

public final class EnumOption implements IStatusOpt, ILinkRoleOpt {
    private final String enumId;
    private final String id;
    private final String name;

    private EnumOption(String enumId, String id, String name) {
        this.enumId = enumId;
        this.id = id;
        this.name = name;
    }

    public static EnumOption of(String enumId, String id, String name) {
        return new EnumOption(enumId, id, name);
    }

    public String getEnumId() {
        return enumId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSequenceNumber() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnumOption && ((EnumOption) o).enumId.equals(enumId) && ((EnumOption) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enumId, id);
    }

    @Override
    public String toString() {
        return id;
    }
}
