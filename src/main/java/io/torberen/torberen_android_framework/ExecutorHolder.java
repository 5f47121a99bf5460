/*
 * Wraps an executor so that submitting after shutdown returns false instead of throwing. Both
 * methods lock the executor, so the shutdown check and the submission cannot interleave with
 * shutdown.
 */
package io.torberen.torberen_android_framework;

import java.util.concurrent.ExecutorService;

class ExecutorHolder {
    private final ExecutorService executor;
    ExecutorHolder(ExecutorService executor) {
        this.executor = executor;
    }
    void shutdown() {
        synchronized (executor) {
            executor.shutdown();
        }
    }
    boolean execute(Runnable runnable) {
        synchronized (executor) {
            if (executor.isTerminated() || executor.isShutdown())
                return false;
            executor.execute(runnable);
            return true;
        }
    }
}
