// Stand-in for the host platform: an option of an enumeration (status, role, ...).
package com.cydevia.platform.persistence;

public interface IEnumOption {
    String getId();

    String getName();

    int getSequenceNumber();
}
