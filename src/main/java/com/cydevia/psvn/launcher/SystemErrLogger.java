/*
 * Routes text written to System.err through log4j once initialize has swapped this stream in. Most
 * overridden print, println, write and append methods first check a per-thread flag and the top of
 * the call stack. If the thread is already inside one of these methods, or log4j code is calling,
 * the text goes straight to the wrapped stream. Otherwise the method sets the flag and calls log.
 * It forwards to the superclass only when log reports that the output is not from Xerces'
 * DefaultErrorHandler, and it clears the flag in a finally block.
 */
package com.cydevia.psvn.launcher;

import com.cydevia.core.util.ThrowableUtils;
import com.sun.org.apache.xerces.internal.util.DefaultErrorHandler;

import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Possibility to redirect <code>System.err</code> messages to log. System.err messages are logged using <code>warn</code> level,
 * or using <code>debug</code> level (without being printed) when they come from Xerces' <code>DefaultErrorHandler</code>.
 * 
 * Side effect: When log4j is used (log4j check are used here) then <code>log4j</code> issues are logged directly to <code>System.err</code>
 * because calling them to Log4j will cause recursive infinite loop on SystemErrLogger instance.
 */
public class SystemErrLogger extends PrintStream {

    private static final Logger logger = Logger.getLogger(SystemErrLogger.class);

    /**
     * Each call wraps whatever System.err is at that moment, so a second call puts one logger in
     * front of another.
     */
    public static void initialize() {
        System.setErr(new SystemErrLogger(System.err));
    }

    /**
     * Per-thread re-entry marker: true while a method here is logging or forwarding to the
     * superclass, and removed afterwards so a later call on the same thread starts unmarked.
     */
    @NotNull
    private final ThreadLocal<Boolean> isInside = new ThreadLocal<Boolean>();

    public SystemErrLogger(@NotNull PrintStream original) {
        super(original);
    }

    /**
     * A single char is not logged here: it goes on to write(byte[], int, int), which logs it. It is
     * dropped when it comes from Xerces' DefaultErrorHandler.
     */
    @Override
    public void print(char c) {
        if (isInsideOrFromLog4j()) {
            super.print(c);
            return;
        }

        if (isSuppressed()) {
            return;
        }

        super.print(c);
    }

    @Override
    public void print(String x) {
        if (isInsideOrFromLog4j()) {
            super.print(x);
            return;
        }

        // The flag must be set before log and super.print, because PrintStream.print(String)
        // writes its encoded bytes through this.write(byte[], int, int); without the flag, that
        // call would log the same text a second time.
        try {
            isInside.set(true);
            if (log(x)) {
                super.print(x);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public void print(Object x) {
        if (isInsideOrFromLog4j()) {
            super.print(x);
            return;
        }

        try {
            isInside.set(true);
            if (log(x)) {
                super.print(x);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public void println(String x) {
        if (isInsideOrFromLog4j()) {
            super.println(x);
            return;
        }

        try {
            isInside.set(true);
            if (log(x)) {
                super.println(x);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public void println(Object x) {
        if (isInsideOrFromLog4j()) {
            super.println(x);
            return;
        }

        try {
            isInside.set(true);
            if (log(x)) {
                super.println(x);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        if (isInsideOrFromLog4j()) {
            super.write(buf, off, len);
            return;
        }

        try {
            isInside.set(true);
            // Bytes are logged as text when they decode; if both decodings fail, the byte array
            // object itself is passed to the logger.
            String text = tryToConvertToString(buf, off, len);
            if (log(text != null ? text : buf)) {
                super.write(buf, off, len);
            }
        } finally {
            isInside.remove();
        }
    }

    /**
     * Tries UTF-8 first, then the platform default charset, and returns null when both
     * constructors throw, for instance when off and len fall outside buf.
     */
    @Nullable
    private String tryToConvertToString(byte[] buf, int off, int len) {
        try {
            return new String(buf, off, len, "UTF-8");
        } catch (Exception e) {
            try {
                return new String(buf, off, len);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    @Override
    public void print(char[] s) {
        if (isInsideOrFromLog4j()) {
            super.print(s);
            return;
        }

        try {
            isInside.set(true);
            if (log(s)) {
                super.print(s);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public void println(char[] x) {
        if (isInsideOrFromLog4j()) {
            super.println(x);
            return;
        }

        try {
            isInside.set(true);
            if (log(x)) {
                super.println(x);
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public PrintStream append(CharSequence csq) {
        if (isInsideOrFromLog4j()) {
            return super.append(csq);
        }

        try {
            isInside.set(true);
            if (log(csq)) {
                return super.append(csq);
            } else {
                return this;
            }
        } finally {
            isInside.remove();
        }
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        if (isInsideOrFromLog4j()) {
            return super.append(csq, start, end);
        }

        try {
            isInside.set(true);
            // Only the start..end slice is logged, matching what super.append writes.
            if (log(csq.subSequence(start, end))) {
                return super.append(csq, start, end);
            } else {
                return this;
            }
        } finally {
            isInside.remove();
        }
    }

    /**
     * Returns true early from the thread flag; otherwise it scans at most the first ten stack
     * frames for a class in the org.apache.log4j package. The first of those frames are normally
     * getStackTrace, this method and its caller here, so only log4j code a few calls further up is
     * detected.
     */
    private boolean isInsideOrFromLog4j() {
        if (Boolean.TRUE.equals(isInside.get())) {
            return true;
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < Math.min(10, stackTrace.length); i++) {
            StackTraceElement element = stackTrace[i];
            if (element.getClassName().startsWith("org.apache.log4j")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the log4j check, the whole stack is searched, so Xerces output is caught however deep
     * the handler call sits.
     */
    private boolean isSuppressed() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(DefaultErrorHandler.class.getName())) {
                // output written by Xerces' default error handler
                return true;
            }
        }

        return false;
    }

    /**
     * Logs at debug for suppressed output and at warn otherwise, passing ThrowableUtils.getTrace()
     * as the throwable argument. Returns true when the caller should still write the text to the
     * original stream.
     */
    private boolean log(Object o) {
        boolean suppressed = isSuppressed();
        if (suppressed) {
            logger.debug(o, ThrowableUtils.getTrace());
        } else {
            logger.warn(o, ThrowableUtils.getTrace());
        }
        return !suppressed;
    }
}
