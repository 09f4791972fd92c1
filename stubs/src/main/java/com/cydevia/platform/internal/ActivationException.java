// Stand-in for the host platform: a refused or failed activation, with the text to show the user when there is one.
package com.cydevia.platform.internal;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivationException extends Exception {

    @Nullable
    private final Text messageText;

    /** The message is shown to the user. */
    public ActivationException(@NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        messageText = Text.plain(message);
    }

    /** The reason is only logged; the user gets the caller's generic text. */
    ActivationException(@NotNull String reason) {
        super(reason);
        messageText = null;
    }

    @NotNull
    public static ActivationException uploadFailed(@Nullable Throwable cause) {
        return new ActivationException(Localization.getString("activation.offline.message.uploadFailed"), cause);
    }

    @Nullable
    public Text getMessageText() {
        return messageText;
    }
}
