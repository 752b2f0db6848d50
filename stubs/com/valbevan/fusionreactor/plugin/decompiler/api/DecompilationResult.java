/* Stand-in for the host agent's API (not part of the toolkit): a decompiler plug-in's result */
package com.valbevan.fusionreactor.plugin.decompiler.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Decompiled text with its map from original source line to decompiled line (both 1-based).
 */
public class DecompilationResult {
  private String text;
  private Map<Integer, Integer> sourceToDecompiled;

  public DecompilationResult(String text, Map<Integer, Integer> sourceToDecompiledLineNumbers) {
    this.text = text;
    this.sourceToDecompiled = sourceToDecompiledLineNumbers;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Map<Integer, Integer> getSourceToDecompiledLineNumbers() {
    return sourceToDecompiled;
  }

  public Map<Integer, Integer> getDecompiledToSourceLineNumbers() {
    Map<Integer, Integer> inverse = new HashMap<Integer, Integer>();
    for (Map.Entry<Integer, Integer> entry : sourceToDecompiled.entrySet()) {
      inverse.put(entry.getValue(), entry.getKey());
    }
    return inverse;
  }

  public void setLineNumbers(Map<Integer, Integer> sourceToDecompiledLineNumbers) {
    this.sourceToDecompiled = sourceToDecompiledLineNumbers;
  }
}
