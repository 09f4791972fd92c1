// Stand-in for the host platform: a text that is either plain or HTML.
package com.cydevia.core.util.types;

import org.jetbrains.annotations.NotNull;

public final class Text {

    @NotNull
    private final String content;
    private final boolean html;

    private Text(@NotNull String content, boolean html) {
        this.content = content;
        this.html = html;
    }

    @NotNull
    public static Text html(@NotNull String content) {
        return new Text(content, true);
    }

    @NotNull
    public static Text plain(@NotNull String content) {
        return new Text(content, false);
    }

    @NotNull
    public String getContent() {
        return content;
    }

    public boolean isHtml() {
        return html;
    }
}
