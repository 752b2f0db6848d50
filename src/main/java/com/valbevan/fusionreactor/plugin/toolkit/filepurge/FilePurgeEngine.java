package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An engine that will select a series of files given some criteria and perform an action on that file until there is some
 * terminating condition
 */
public class FilePurgeEngine {
    private final IFilePurgerAgent  agent;
    private final IFilePurgerSelector       selector;
    private File root;

    /**
     * Construct a new FilePurgeEngine
     *
     * @param selector The selector will take the root and return a list of files that should have the agent applied
     * @param agent An agent that will action upon the file, or fileset
     * @param root The root directory to start looking for files in
     * @throws FileNotFoundException When root directory is not a directory, or is not found
     * @throws NullPointerException When agent, selector, or root are null
     */
    public FilePurgeEngine(IFilePurgerSelector selector, IFilePurgerAgent agent, File root) throws FileNotFoundException,
            NullPointerException {
        this.agent = agent;
        this.selector = selector;
        this.root = root;
        if(!this.root.isDirectory()) {
            throw new FileNotFoundException("The supplied root directory (" + root.getPath() + ") was not found, or was not a directory.");
        }
        if(agent == null || selector == null || root == null) {
            throw new NullPointerException("One or more parameters were null.");
        }
    }

    /**
     * Perform the purge on the root directory using the selector and agent
     *
     * @return A linked map of the action type applied to each file.
     */
    public LinkedHashMap<File, IFilePurgerAgent.EFilePurgeResult> purge() {
        return doPurge();
    }

    private LinkedHashMap<File, IFilePurgerAgent.EFilePurgeResult> doPurge() {
        // Selection runs again on every purge call, so each run sees the directory as it is then;
        // an empty list gives an empty map.
        final List<File> files = this.selector.select(this.root);
        // Insertion order keeps results in the order the agent acted. A file listed twice keeps
        // its first position but holds its latest result.
        LinkedHashMap<File, IFilePurgerAgent.EFilePurgeResult> results = new LinkedHashMap<File, IFilePurgerAgent.EFilePurgeResult>();
        for(File file : files) {
            final IFilePurgerAgent.EFilePurgeResult action = this.agent.purge(file);
            results.put(file, action);
            // STOP is stored before leaving the loop, so the last entry names the file that ended
            // the run; later files get no entry.
            if(action == IFilePurgerAgent.EFilePurgeResult.STOP) {
                break;
            }
        }
        return results;
    }

}
