/*
 * Supplies the files that FilePurgeEngine passes to its agent, one at a time, in list order.
 */
package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;
import java.util.List;

public interface IFilePurgerSelector {
    /**
     * Files after the first one whose agent result is STOP are never processed.
     */
    List<File> select(File root);
}
