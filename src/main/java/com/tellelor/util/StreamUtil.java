package com.tellelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

    public static void safeClose(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    /**
     * Reads up to and including the symbol, or to the end of the stream. Returns null when the
     * stream has nothing left.
     */
    public static byte[] getDataTerminatedBySymbolOrReachEOF(InputStream is, byte[] symbol) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) >= 0) {
            out.write(b);
            if (endsWith(out, symbol)) {
                break;
            }
        }
        return b < 0 && out.size() == 0 ? null : out.toByteArray();
    }

    /**
     * Reads up to the symbol, which is consumed but not returned, or to the end of the stream.
     * Returns null when the stream has nothing left.
     */
    public static byte[] getDataTerminatedBySymbolOrReachEOF(InputStream is, byte symbol) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) >= 0 && b != (symbol & 0xff)) {
            out.write(b);
        }
        return b < 0 && out.size() == 0 ? null : out.toByteArray();
    }

    private static boolean endsWith(ByteArrayOutputStream out, byte[] symbol) {
        if (symbol.length == 0 || out.size() < symbol.length) {
            return false;
        }
        byte[] data = out.toByteArray();
        for (int i = 0; i < symbol.length; i++) {
            if (data[data.length - symbol.length + i] != symbol[i]) {
                return false;
            }
        }
        return true;
    }
}
