// Stand-in for the host platform: printable form of a location.
package com.cydevia.platform.internal.service.repository;

import com.cydevia.subterra.base.location.ILocation;

public final class LocationUtils {
    private LocationUtils() {
    }

    public static String getLocationString(ILocation location) {
        return String.valueOf(location);
    }
}
