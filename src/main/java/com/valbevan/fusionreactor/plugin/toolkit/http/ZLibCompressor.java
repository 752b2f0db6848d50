/*
 * Converts whole byte arrays to and from the zlib format, one call per direction. Each call
 * creates its own Deflater or Inflater and ends it in a finally block, so the native memory is
 * released even when an exception escapes. Both directions drain output through a 4096-byte buffer
 * into a ByteArrayOutputStream that starts at the input's length and grows as needed.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses byte arrays in the zlib format.
 */
public final class ZLibCompressor {

    private ZLibCompressor() {
    }

    public static byte[] compress( byte[] data ) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput( data );
            // finish() marks the input as complete; without it deflate keeps waiting for more
            // input and finished() never becomes true, so the loop below would not end.
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream( data.length );
            byte[] buffer = new byte[4096];
            while ( !deflater.finished() ) {
                out.write( buffer, 0, deflater.deflate( buffer ) );
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * @throws DataFormatException when the data is not complete zlib data
     */
    public static byte[] decompress( byte[] data ) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput( data );
            ByteArrayOutputStream out = new ByteArrayOutputStream( data.length );
            byte[] buffer = new byte[4096];
            while ( !inflater.finished() ) {
                int count = inflater.inflate( buffer );
                // A step that produced no bytes, has not finished and wants more input or a preset
                // dictionary cannot progress with the bytes given. It is reported as truncated
                // rather than looping forever; for example, the first half of a valid stream ends
                // here.
                if ( count == 0 && !inflater.finished() && ( inflater.needsInput() || inflater.needsDictionary() ) ) {
                    throw new DataFormatException( "Truncated zlib data" );
                }
                // A zero count on a step that did not throw still writes nothing, so the loop just
                // tries again.
                out.write( buffer, 0, count );
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
