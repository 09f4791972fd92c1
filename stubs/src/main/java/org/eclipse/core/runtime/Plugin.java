// Stand-in for the host platform (Eclipse runtime): an installed plug-in.
package org.eclipse.core.runtime;

import org.jetbrains.annotations.NotNull;

public class Plugin {

    @NotNull
    private final IPluginDescriptor descriptor;

    public Plugin(@NotNull IPluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @NotNull
    public IPluginDescriptor getDescriptor() {
        return descriptor;
    }
}
