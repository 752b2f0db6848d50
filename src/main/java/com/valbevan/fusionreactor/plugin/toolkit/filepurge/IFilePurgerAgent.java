package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;

/**
 * Implementations decide per file whether the engine moves on; a STOP result is still recorded for
 * that file.
 */
public interface IFilePurgerAgent {
    /**
     * Perform some action on the supplied file.
     *
     * @param file The file to act upon
     * @return The result of performing the action
     */
    EFilePurgeResult purge(File file);

    /**
     * The action to perform on the next cycle.
     * <ul>
     * <li>{@link EFilePurgeResult#CONTINUE} - Continue the purge with the next selected file</li>
     * <li>{@link EFilePurgeResult#STOP} - Stop the purge altogether</li>
     * </ul>
     *
     */
    public enum EFilePurgeResult {
        CONTINUE,
        STOP
    }
}
