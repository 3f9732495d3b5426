// Stand-in for the TopOn/Taku ad SDK (com.anythink), which no package registry serves: only the members this app calls.
package com.anythink.core.common.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** One shared cached thread pool of daemon threads. */
public final class ExecutorHolder {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "anythink-stand-in");
            t.setDaemon(true);
            return t;
        }
    });

    private ExecutorHolder() {}

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
