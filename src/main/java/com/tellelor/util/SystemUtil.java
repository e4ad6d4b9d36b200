package com.tellelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs operating system commands.
 */
public class SystemUtil {

    /**
     * Runs the command (split on white space), writes stdin to it, copies its output and error
     * streams while it runs, and returns its exit code. A timeout of 0 waits without limit;
     * otherwise the process is killed and an exception thrown when it runs longer.
     */
    public static int exec(String command, byte[] stdin, long timeoutMs, OutputStream out, OutputStream err) throws Exception {
        Process process = Runtime.getRuntime().exec(command);
        Thread outPump = pump(process.getInputStream(), out);
        Thread errPump = pump(process.getErrorStream(), err);
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin);
            }
        } catch (IOException ex) {
            // the command ended without reading its input
        }
        if (timeoutMs > 0) {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                outPump.join(1000);
                errPump.join(1000);
                throw new Exception("Command '" + command + "' timed out after " + timeoutMs + " miliseconds");
            }
        } else {
            process.waitFor();
        }
        outPump.join();
        errPump.join();
        return process.exitValue();
    }

    private static Thread pump(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = in.read(buffer)) > 0) {
                    synchronized (out) {
                        out.write(buffer, 0, n);
                    }
                }
                out.flush();
            } catch (IOException ex) {
                // the process was destroyed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
