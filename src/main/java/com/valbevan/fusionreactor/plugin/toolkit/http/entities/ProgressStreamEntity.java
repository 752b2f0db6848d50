/*
 * Sends a file as an HTTP entity through a byte-counting stream, so getProgress can report how
 * much of the file has been written as a whole percent.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http.entities;

import com.valbevan.fusionreactor.plugin.toolkit.http.streams.OutputStreamProgress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * File entity that tracks how much of the file has been written.
 */
public class ProgressStreamEntity extends FileEntity {

    private OutputStreamProgress outStream;

    public ProgressStreamEntity( File file ) {
        super( file );
    }

    @Override
    public void writeTo( OutputStream output ) throws IOException {
        // A new counting wrapper is made on each writeTo call, so a repeated write restarts the
        // count from zero.
        outStream = new OutputStreamProgress( output );
        super.writeTo( outStream );
    }

    /**
     * Gives 0 before any write or when the length is zero or unknown; otherwise it truncates
     * written over length times 100, e.g. 512 of 2048 bytes gives 25.
     */
    public int getProgress() {
        if ( outStream == null ) {
            return 0;
        }
        long contentLength = getContentLength();
        if ( contentLength <= 0 ) {
            return 0;
        }
        long writtenLength = outStream.getWrittenlength();
        return (int) ( ( (float) writtenLength / contentLength ) *100 );

    }
}
