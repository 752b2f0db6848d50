/*
 * Checks that FilePurgeEngine asks the selector for the root folder's files and hands them to the
 * agent in the selector's order. Each result is recorded in an insertion-ordered map, and the
 * engine stops once the agent answers STOP. A root that is not a folder is refused when the engine
 * is built.
 */
package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.plugin.toolkit.filepurge.IFilePurgerAgent.EFilePurgeResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePurgeEngineTest {

  @Test
  void theAgentActsOnTheSelectedFilesUntilItAnswersStop(@TempDir File root) throws Exception {
    for (String name : new String[] {"a.log", "b.log", "c.log", "keep.txt"}) {
      assertTrue(new File(root, name).createNewFile());
    }
    IFilePurgerSelector oldestLogsFirst = folder -> {
      // keep.txt is filtered out here, so the agent never sees it.
      List<File> logs = Arrays.asList(folder.listFiles((dir, name) -> name.endsWith(".log")));
      // sort(null) uses File's natural pathname order, giving a.log, b.log, c.log.
      logs.sort(null);
      return logs;
    };
    IFilePurgerAgent deleteTwo = file -> {
      assertTrue(file.delete());
      return file.getName().equals("b.log") ? EFilePurgeResult.STOP : EFilePurgeResult.CONTINUE;
    };
    LinkedHashMap<File, EFilePurgeResult> results = new FilePurgeEngine(oldestLogsFirst, deleteTwo, root).purge();
    // The map holds only the two files the agent was handed, in order: a.log with CONTINUE, then
    // b.log with STOP.
    assertEquals(Arrays.asList(new File(root, "a.log"), new File(root, "b.log")), Arrays.asList(results.keySet().toArray()));
    assertEquals(Arrays.asList(EFilePurgeResult.CONTINUE, EFilePurgeResult.STOP), Arrays.asList(results.values().toArray()));
    // c.log survives because the agent answered STOP on b.log.
    assertTrue(new File(root, "c.log").exists());
    assertFalse(new File(root, "a.log").exists());

    // keep.txt is a plain file, so the constructor throws FileNotFoundException before any purge.
    assertThrows(FileNotFoundException.class, () -> new FilePurgeEngine(oldestLogsFirst, deleteTwo, new File(root, "keep.txt")));
  }
}
