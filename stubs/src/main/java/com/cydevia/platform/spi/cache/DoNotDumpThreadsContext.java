// Stand-in for the host platform: marks work during which the platform does not dump threads. The
// stand-in platform dumps no threads, so opening and closing it changes nothing.
package com.cydevia.platform.spi.cache;

public class DoNotDumpThreadsContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
