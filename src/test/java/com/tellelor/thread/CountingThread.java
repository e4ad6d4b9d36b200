/*
 * A ManageableThread whose every session adds one to a counter kept per threadId in a static map
 * and logs "counted", so tests can see how often the manager ran each job.
 */
package com.tellelor.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job that counts its sessions, for the manager tests.
 */
public class CountingThread extends ManageableThread {
    public static final Map<String, AtomicInteger> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Returns 0 for an id that has not run a session yet.
     */
    public static int sessions(String threadId) {
        AtomicInteger count = SESSIONS.get(threadId);
        return count == null ? 0 : count.get();
    }

    @Override
    protected void processSession() {
        // computeIfAbsent creates the counter on the first session of an id, so concurrent first
        // sessions share one counter.
        SESSIONS.computeIfAbsent(threadId, k -> new AtomicInteger()).incrementAndGet();
        logMonitor("counted");
    }
}
