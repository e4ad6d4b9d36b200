/*
 * Tests how the shared manager follows thread definition files under conf/thread in the work
 * directory. A file is loaded and started, reloaded in place when edited, unloaded when its
 * startup type becomes 0 or the file is deleted, and a class given only as Java source is
 * compiled. writeThread produces each definition, and the tests poll with await for the manager to
 * react.
 */
package com.tellelor.thread;

import static com.tellelor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThreadManagerTest {
    static ThreadManager manager;
    static Path work;

    @BeforeAll
    static void start() throws Exception {
        work = TestSupport.workDir();
        manager = TestSupport.manager();
    }

    /**
     * Writes a definition with an every-second schedule and a log folder per thread; the
     * modification time is pushed 2 seconds ahead so a rewrite within the same second still reads
     * as changed.
     */
    static Path writeThread(String id, String name, String className, String startupType) throws Exception {
        Path file = work.resolve("conf/thread/" + id + ".thread");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "ThreadName = " + name + "\nClassName = " + className + "\nStartupType = " + startupType
                + "\nSchedule = * * * * * ?\nParameter {\n\tLogDir = " + work.resolve("log/" + id) + "\n}\n");
        File f = file.toFile();
        f.setLastModified(f.lastModified() + 2000);
        return file;
    }

    @Test
    void loadsStartsReloadsAndUnloadsAThreadFile() throws Exception {
        // Startup type 1 loads and starts the thread; at least two sessions show the schedule
        // repeating.
        Path file = writeThread("counter", "Counter", CountingThread.class.getName(), "1");
        assertTrue(await(() -> CountingThread.sessions("counter") >= 2, 30000), "sessions run on schedule");
        ManageableThread thread = manager.getThread("counter");
        assertTrue(manager.isStarted(thread));
        assertTrue(Files.readString(work.resolve("log/general/action.log")).contains("Counter started"));
        assertTrue(thread.getLogContent().contains("counted"));

        writeThread("counter", "Renamed", CountingThread.class.getName(), "1");
        assertTrue(await(() -> "Renamed".equals(manager.getThread("counter").getThreadName()), 30000), "reloaded");
        // A reload must update the existing thread object rather than replace it.
        assertSame(thread, manager.getThread("counter"));

        // Type 0 must unload the thread, and type 1 must load and start it again, possibly as a
        // new object, which is why it is fetched again afterwards.
        writeThread("counter", "Renamed", CountingThread.class.getName(), "0");
        assertTrue(await(() -> manager.getThread("counter") == null, 40000), "unloaded when set to 0");
        writeThread("counter", "Renamed", CountingThread.class.getName(), "1");
        assertTrue(await(() -> manager.getThread("counter") != null && manager.isStarted(manager.getThread("counter")), 40000), "started again when set to 1");
        thread = manager.getThread("counter");

        // Deleting the file must unload and stop the thread; an unchanged session count after 1.5
        // seconds, longer than the one-second schedule, shows it no longer runs.
        Files.delete(file);
        assertTrue(await(() -> manager.getThread("counter") == null, 40000), "unloaded");
        assertFalse(manager.isStarted(thread));
        int sessions = CountingThread.sessions("counter");
        Thread.sleep(1500);
        assertEquals(sessions, CountingThread.sessions("counter"));
    }

    @Test
    void loadsOnlyTheThreadsThatStartOnLoad() throws Exception {
        // Type 2 loads the thread without starting it, so no session runs; type 0 never loads it.
        writeThread("manual", "Manual", CountingThread.class.getName(), "2");
        writeThread("disabled", "Disabled", CountingThread.class.getName(), "0");
        assertTrue(await(() -> manager.getThread("manual") != null, 30000));
        Thread.sleep(1500);
        assertFalse(manager.isStarted(manager.getThread("manual")));
        assertEquals(0, CountingThread.sessions("manual"));
        assertNull(manager.getThread("disabled"));
    }

    @Test
    void compilesAThreadClassDroppedAsSource() throws Exception {
        // The source sits under source/ in its package folder and extends ManageableThread; the
        // thread is loaded only if the class is compiled, and it proves it ran by writing to its
        // log.
        Path source = work.resolve("source/demo/Hello.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package demo;\npublic class Hello extends com.tellelor.thread.ManageableThread {\n"
                + "  protected void processSession() { logMonitor(\"hello from source\"); }\n}\n");
        writeThread("hello", "Hello", "demo.Hello", "1");
        assertTrue(await(() -> manager.getThread("hello") != null && manager.getThread("hello").getLogContent().contains("hello from source"), 30000));
    }
}
