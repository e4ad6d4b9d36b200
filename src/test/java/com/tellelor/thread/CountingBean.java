/*
 * A ManageableBean that keeps the manager and node given to init, so tests can inspect them, and
 * counts calls to manage and destroy in static counters.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bean that counts what the manager does with it, for the manager tests.
 */
public class CountingBean implements ManageableBean {
    /**
     * Static, so the counts add up over all instances and are never reset here.
     */
    public static final AtomicInteger MANAGED = new AtomicInteger();
    public static final AtomicInteger DESTROYED = new AtomicInteger();
    public ThreadManager manager;
    public DictionaryNode node;

    @Override
    public void init(ThreadManager threadManager, DictionaryNode node) {
        this.manager = threadManager;
        this.node = node;
    }

    @Override
    public void manage() {
        MANAGED.incrementAndGet();
    }

    @Override
    public void destroy() {
        DESTROYED.incrementAndGet();
    }
}
