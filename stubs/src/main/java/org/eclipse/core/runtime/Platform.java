// Stand-in for the host platform (Eclipse runtime): a plug-in is installed when BundleHelper finds its bundle folder.
package org.eclipse.core.runtime;

import com.cydevia.core.util.eclipse.BundleHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Platform {

    private Platform() {
    }

    @Nullable
    public static Plugin getPlugin(@NotNull String id) {
        return BundleHelper.findBundleFolder(id) == null ? null : new Plugin(() -> id);
    }
}
