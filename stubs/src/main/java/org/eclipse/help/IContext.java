// Stand-in for the host platform (Eclipse help): a context-sensitive help context.
package org.eclipse.help;

import org.jetbrains.annotations.NotNull;

public interface IContext {

    @NotNull
    String getText();
}
