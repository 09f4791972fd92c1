// Stand-in for the host platform (Eclipse help): a context "<plug-in id>.<name>" is the text of file
// contexts/<name>.txt in the plug-in's bundle folder; null when there is none.
package org.eclipse.help;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HelpSystem {

    private HelpSystem() {
    }

    @Nullable
    public static IContext getContext(@NotNull String contextId) {
        int dot = contextId.lastIndexOf('.');
        File bundle = dot < 0 ? null : BundleHelper.findBundleFolder(contextId.substring(0, dot));
        File file = bundle == null ? null : new File(bundle, "contexts/" + contextId.substring(dot + 1) + ".txt");
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            String text = Files.readString(file.toPath());
            return () -> text;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read help context " + file, e);
        }
    }
}
