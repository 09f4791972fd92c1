package com.cydevia.psvn.launcher;

import com.cydevia.core.boot.IApplication;

/**
 * Starts the server ("server") or the cluster coordinator ("coordinator") and exits with the code
 * that the application's run returns, or with 1 after printing the exception that run throws.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        final String mode = args.length > 0 ? args[0] : "";
        final IApplication application;
        if ("server".equals(mode)) {
            application = new CydeviaSVNApplication();
        } else if ("coordinator".equals(mode)) {
            application = new CoordinatorApplication();
        } else {
            System.err.println("Usage: Main server|coordinator");
            System.exit(2);
            return;
        }
        try {
            System.exit(application.run(args));
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
