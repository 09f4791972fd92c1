// Stand-in for the host platform: cancellation of a thread's work.
package com.cydevia.core.util.threads;

import com.cydevia.core.util.exceptions.ExceptionUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ProgressMonitorContext {
    private static final Set<Thread> canceled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>()));

    private ProgressMonitorContext() {
    }

    public static class OperationCanceled extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public OperationCanceled(String message) {
            super(message);
        }
    }

    /** Marks the thread's work as canceled and interrupts it. */
    public static void hardCancel(Thread thread) {
        canceled.add(thread);
        thread.interrupt();
    }

    /** Rethrows the OperationCanceled found in the cause chain; an interrupt of a canceled thread counts as one. */
    public static void maybeRethrowCanceled(Throwable ex) {
        Throwable oc = ExceptionUtils.findException(ex, OperationCanceled.class);
        if (oc != null) {
            throw (OperationCanceled) oc;
        }
        if (canceled.contains(Thread.currentThread()) && ExceptionUtils.findException(ex, InterruptedException.class) != null) {
            throw new OperationCanceled("Canceled");
        }
    }
}
