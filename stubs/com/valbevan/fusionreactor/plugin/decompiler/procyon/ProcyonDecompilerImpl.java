/* Stand-in for a decompiler plug-in of the host (not part of the toolkit): hands on to Procyon. */
package com.valbevan.fusionreactor.plugin.decompiler.procyon;

import com.strobel.assembler.metadata.ArrayTypeLoader;
import com.strobel.assembler.metadata.ClasspathTypeLoader;
import com.strobel.assembler.metadata.CompositeTypeLoader;
import com.strobel.assembler.metadata.MetadataSystem;
import com.strobel.assembler.metadata.TypeDefinition;
import com.strobel.assembler.metadata.TypeReference;
import com.strobel.decompiler.DecompilationOptions;
import com.strobel.decompiler.DecompilerSettings;
import com.strobel.decompiler.PlainTextOutput;
import com.strobel.decompiler.languages.LineNumberPosition;
import com.strobel.decompiler.languages.TypeDecompilationResults;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Decompiles the class from the bytes given; other types come from the class path. Lines are
 * 1-based in the text and in the line map.
 */
public class ProcyonDecompilerImpl implements IDecompilerImpl {

  @Override
  public DecompilationResult doDecompile(String internalName, String methodName, byte[] bytes) throws DecompilationException {
    MetadataSystem metadata = new MetadataSystem(new CompositeTypeLoader(new ArrayTypeLoader(bytes), new ClasspathTypeLoader()));
    TypeReference reference = metadata.lookupType(internalName);
    TypeDefinition type = reference == null ? null : reference.resolve();
    if (type == null) {
      throw new DecompilationException("Cannot resolve " + internalName);
    }
    DecompilerSettings settings = DecompilerSettings.javaDefaults();
    DecompilationOptions options = new DecompilationOptions();
    options.setSettings(settings);
    PlainTextOutput output = new PlainTextOutput();
    TypeDecompilationResults results = settings.getLanguage().decompileType(type, output, options);
    String text = output.toString();
    Map<Integer, Integer> lines = new HashMap<Integer, Integer>();
    for (LineNumberPosition position : results.getLineNumberPositions()) {
      lines.put(position.getOriginalLine(), position.getEmittedLine());
    }
    return methodName == null ? new DecompilationResult(text, lines) : cutMethod(type.getSimpleName(), methodName, text, lines);
  }

  /**
   * The method's lines as they stand in the class (one level in), between a "class Name" and "{"
   * header and a "}" footer; the map keeps the lines of that method.
   */
  private static DecompilationResult cutMethod(String simpleName, String methodName, String text, Map<Integer, Integer> lines) throws DecompilationException {
    String[] all = text.split("\n");
    int start = -1;
    for (int i = 0; i < all.length && start < 0; i++) {
      boolean member = all[i].length() > 4 && all[i].startsWith("    ") && all[i].charAt(4) != ' ';
      if (member && (all[i].contains(" " + methodName + "(") || all[i].startsWith("    " + methodName + "("))) {
        start = i;
      }
    }
    if (start < 0) {
      throw new DecompilationException("No method " + methodName + " in " + simpleName);
    }
    int end = start;
    while (!all[start].endsWith(";") && !all[end].equals("    }")) {
      end++;
    }
    StringBuilder method = new StringBuilder("class ").append(simpleName).append("\n{\n");
    for (int i = start; i <= end; i++) {
      method.append(all[i]).append('\n');
    }
    method.append("}\n");
    Map<Integer, Integer> methodLines = new HashMap<Integer, Integer>();
    for (Map.Entry<Integer, Integer> entry : lines.entrySet()) {
      int emitted = entry.getValue() - 1;
      if (emitted >= start && emitted <= end) {
        methodLines.put(entry.getKey(), emitted - start + 3);
      }
    }
    return new DecompilationResult(method.toString(), methodLines);
  }
}
