// Stand-in for the host platform: counts the transactions that TransactionExecuter runs, per named
// block, and logs summaries.
package com.cydevia.platform.internal;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public final class TxLogger {
    private static final Logger log = Logger.getLogger(TxLogger.class);
    private static volatile boolean enabled;
    private static final AtomicInteger total = new AtomicInteger();
    private static final AtomicInteger failed = new AtomicInteger();
    private static final ThreadLocal<Object[]> block = new ThreadLocal<Object[]>();

    private TxLogger() {
    }

    public static void setUpInterceptorCallback() {
        enabled = true;
    }

    /** Called by TransactionExecuter after each transaction. */
    public static void transactionEnded(boolean ok) {
        if (!enabled) {
            return;
        }
        total.incrementAndGet();
        if (!ok) {
            failed.incrementAndGet();
        }
        Object[] b = block.get();
        if (b != null) {
            ((AtomicInteger) b[2]).incrementAndGet();
        }
    }

    public static void blockBegan(String name) {
        block.set(new Object[] {name, System.currentTimeMillis(), new AtomicInteger()});
    }

    public static void blockEnded() {
        Object[] b = block.get();
        block.remove();
        if (b != null && enabled) {
            log.info("Block " + b[0] + ": " + b[2] + " transactions in " + (System.currentTimeMillis() - (Long) b[1]) + " ms");
        }
    }

    public static void logGlobalSummary(String title) {
        if (enabled) {
            log.info(title + ": " + total.get() + " transactions, " + failed.get() + " failed");
        }
    }
}
