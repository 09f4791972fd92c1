// Stand-in for the host platform: runs a unit of work as one transaction (counted by TxLogger).
package com.cydevia.platform;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.internal.TxLogger;

public final class TransactionExecuter {
    private TransactionExecuter() {
    }

    public static <T> T execute(RunnableWEx<T> work) {
        boolean ok = false;
        try {
            T result = work.runWEx();
            ok = true;
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            TxLogger.transactionEnded(ok);
        }
    }
}
