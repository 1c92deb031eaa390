package com.firebase.client.core;

import com.firebase.client.utilities.LogWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Owns the one thread on which a Repo's work and every listener callback run, in the order they
 * are posted.
 */
public class Context {
    /**
     * One thread keeps posted work in order, so Repo state needs no locks. The thread is a daemon,
     * so it never keeps the JVM alive; nothing here shuts the executor down.
     */
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FirebaseEventThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public LogWrapper getLogger(String component) {
        // Returns a new LogWrapper on each call.
        return new LogWrapper(component);
    }

    public void runOnEventThread(Runnable runnable) {
        this.eventThread.execute(runnable);
    }
}
