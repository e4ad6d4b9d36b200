package com.tellelor.thread;

/**
 * A thread that calls work() over and over until its stop flag is raised. threadStarted() runs
 * first on the new thread; threadFinished() follows a normal end, threadDestroyed() an error or
 * destroy().
 */
public abstract class AbstractThread extends Thread {
    private volatile boolean stopFlag = false;
    private volatile boolean destroyed = false;

    public AbstractThread() {
        super();
    }

    @Override
    public final void run() {
        boolean finished = false;
        try {
            threadStarted();
            while (!shouldStopNow()) {
                work();
            }
            finished = !destroyed;
        } catch (Throwable ex) {
            if (!destroyed && !(ex instanceof ThreadDeath)) {
                ex.printStackTrace();
            }
        }
        try {
            if (finished) {
                threadFinished();
            } else {
                threadDestroyed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void work() throws Exception;

    public void threadStarted() throws Exception {
    }

    public void threadFinished() throws Exception {
    }

    public void threadDestroyed() throws Exception {
    }

    public void turnOnStopFlag() {
        stopFlag = true;
    }

    public boolean shouldStopNow() {
        return stopFlag;
    }

    /**
     * Wakes whatever waits on this thread object.
     */
    public void notifyAllRelatedThread() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Ends the thread: raises the stop flag, wakes it and interrupts what it waits for.
     */
    public void destroy() {
        destroyed = true;
        turnOnStopFlag();
        notifyAllRelatedThread();
        interrupt();
    }
}
