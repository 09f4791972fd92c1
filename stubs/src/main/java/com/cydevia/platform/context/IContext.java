// Stand-in for the host platform: a context and the repository location of its configuration.
package com.cydevia.platform.context;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

public interface IContext {
    @Nullable
    ILocation getLocation();
}
