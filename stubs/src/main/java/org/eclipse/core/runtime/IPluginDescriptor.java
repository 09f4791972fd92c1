// Stand-in for the host platform (Eclipse runtime): describes an installed plug-in.
package org.eclipse.core.runtime;

import org.jetbrains.annotations.NotNull;

public interface IPluginDescriptor {

    @NotNull
    String getUniqueIdentifier();
}
