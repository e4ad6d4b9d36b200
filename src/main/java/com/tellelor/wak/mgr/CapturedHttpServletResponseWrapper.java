/*
 * Captures a view's output in memory so it can be placed into a layout rather than sent to the
 * client. Bytes from the output stream and text from the writer end up in the same buffer; the
 * writer encodes with the response's character encoding. getBytes() and toString() flush the
 * writer first, so text written through it is included. Reset and content-length calls act only on
 * the capture and never reach the wrapped response.
 */
package com.tellelor.wak.mgr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps what a view writes, through its output stream or its writer, instead of sending it, so
 * it can be placed into a layout. Closing them leaves the real response open.
 */
public class CapturedHttpServletResponseWrapper extends HttpServletResponseWrapper {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintWriter writer;
    /**
     * Every write lands in the in-memory buffer; isReady() is always true, so a non-blocking
     * writer never waits, and the write listener is ignored.
     */
    private final ServletOutputStream stream = new ServletOutputStream() {
        @Override
        public void write(int b) {
            buffer.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener listener) {
        }
    };

    public CapturedHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return stream;
    }

    @Override
    public synchronized PrintWriter getWriter() throws UnsupportedEncodingException {
        if (writer == null) {
            // Not auto-flushing: text stays in the writer until flushBuffer() runs, which
            // getBytes() and resetBuffer() call.
            writer = new PrintWriter(new OutputStreamWriter(stream, getCharacterEncoding()), false);
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        // Flushes only the writer into the buffer; nothing is committed to the real response.
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void resetBuffer() {
        flushBuffer();
        // The writer is flushed first so pending text is discarded with the bytes and cannot
        // reappear later.
        buffer.reset();
    }

    @Override
    public void reset() {
        // Only the captured content is cleared; headers and status of the wrapped response are
        // left as they are.
        resetBuffer();
    }

    /**
     * Ignored so the captured length cannot fix the length of the real response that the layout
     * writes.
     */
    @Override
    public void setContentLength(int length) {
    }

    @Override
    public void setContentLengthLong(long length) {
    }

    public byte[] getBytes() {
        flushBuffer();
        return buffer.toByteArray();
    }

    @Override
    public String toString() {
        // Decodes with the same encoding the writer used, so text round-trips.
        return new String(getBytes(), Charset.forName(getCharacterEncoding()));
    }
}
