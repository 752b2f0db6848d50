/*
 * Wraps an output stream so callers can poll how many bytes have passed through it. Each write is
 * forwarded first and counted only after it returns, so a write that throws adds nothing to the
 * count. The count is volatile so another thread reading getWrittenlength sees recent values.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards every write to the wrapped stream and counts the bytes written.
 */
public class OutputStreamProgress extends OutputStream {

    private final OutputStream outstream;
    private volatile long writtenLength;

    public OutputStreamProgress( OutputStream outstream ) {
        this.outstream = outstream;
    }

    @Override
    public void write( int b ) throws IOException {
        outstream.write( b );
        writtenLength++;
    }

    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        outstream.write( b, off, len );
        // Counts len rather than the array length, so writing 10 bytes from offset 5 of a 100-byte
        // array adds 10.
        writtenLength += len;
    }

    @Override
    public void flush() throws IOException {
        outstream.flush();
    }

    @Override
    public void close() throws IOException {
        outstream.close();
    }

    public long getWrittenlength() {
        return writtenLength;
    }
}
