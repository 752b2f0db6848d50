package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(
  immediate = true,
  policy = ConfigurationPolicy.IGNORE
)
@Service(IDecompiler.class)
public class DecompilerImpl implements IDecompiler {

  /**
   * Root directory that findInDisPath searches recursively; it is null when the property is unset,
   * which skips that source.
   */
  private static final String DIS_PATH = System.getProperty("fragentdispath");

  static final String DECOMPILE_CLASS_FILTER = "fr.decompile.class.filter";

  /**
   * Boolean.getBoolean is true only when the property is set to "true", ignoring case, and it is
   * read once when the class loads.
   */
  private static final boolean FORCE_PROCYON = Boolean.getBoolean("fr.decompile.with.procyon");

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  volatile LogService log;

  @Reference(referenceInterface = IDecompilerImpl.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
    policy = ReferencePolicy.DYNAMIC, bind = "addDecompiler", unbind = "removeDecompiler")
  protected final List<IDecompilerImpl> decompilers = new CopyOnWriteArrayList<IDecompilerImpl>();

  protected void addDecompiler(IDecompilerImpl decompiler) {
    decompilers.add(decompiler);
  }

  protected void removeDecompiler(IDecompilerImpl decompiler) {
    decompilers.remove(decompiler);
  }

  /**
   * Selects which decompiler to use
   *
   * @return The IDecompilerImpl to use
   * @throws DecompilationException when no decompiler is available
   */
  protected IDecompilerImpl selectDecompiler() throws DecompilationException {
    // Order of choice: fail when none is bound, take the sole one, then the forced match, then the
    // preferred match, and otherwise the first bound. Matching tests for a substring of the
    // implementation's class name.
    if (decompilers.isEmpty()) {
      throw new DecompilationException("No decompiler implementation available");
    }
    // if there is only one decompiler, we do not need to select one
    if (decompilers.size() == 1) {
      return decompilers.get(0);
    }
    // if we have a flag set to always to use procyon
    if (FORCE_PROCYON) {
      for (IDecompilerImpl decompiler : decompilers) {
        String classname = decompiler.getClass().getName();
        if (classname.contains("procyon")) {
          return decompiler;
        }
      }
    }
    // otherwise prefer fernflower when it is available
    for (IDecompilerImpl decompiler : decompilers) {
      String classname = decompiler.getClass().getName();
      if (classname.contains("fernflower")) {
        return decompiler;
      }
    }

    return decompilers.get(0);
  }

  @Override
  public DecompilationResult decompile(Class clazz) throws DecompilationException {

    // Null here means the class is not eligible, which differs from the exception thrown when
    // bytes cannot be found or the implementation fails.
    if (!isAvailable() || !canDecompile(clazz)) {
      return null;
    }
    String className;
    // Names containing "$cf$" lose everything from the last "$", so "a.B$cf$1" becomes "a.B$cf".
    // The shortened name drives the file lookup, the resource lookup and the internal name, while
    // the class loader lookup still uses the full name.
    if (clazz.getName().contains("$cf$")) {
      //strip the trailing $ suffix
      className = clazz.getName().substring(0, clazz.getName().lastIndexOf("$"));
    } else {
      className = clazz.getName();
    }

    byte[] bytes = getBytes(clazz, className);
    if (bytes == null) {
      throw new DecompilationException("Cannot load bytes for class " + clazz.getName());
    }
    try {

      IDecompilerImpl impl = selectDecompiler();
      // A null method name asks the implementation for the whole class.
      return impl.doDecompile(getInternalName(className), null, bytes);

    } catch (RuntimeException re) {
      log.log(LogService.LOG_WARNING, "During decompilation of " + clazz.getName(), re);
      throw new DecompilationException("Cannot decompile this class (" + re.getClass().getName()
        + ": " + re.getMessage() + ")", re);
    }
  }

  /**
   * Decompiles a single method into source, then removes the class header and footer that the decompiler generates.
   * This leaves the lines that just belong to the method.
   */
  @Override
  public DecompilationResult decompileMethodToLines(Class clazz, String methodName) throws DecompilationException {
    if (!isAvailable() || !canDecompile(clazz)) {
      return null;
    }
    String className;
    if (clazz.getName().contains("$cf$")) {
      //strip the trailing $ suffix
      className = clazz.getName().substring(0, clazz.getName().lastIndexOf("$"));
    } else {
      className = clazz.getName();
    }

    byte[] bytes = getBytes(clazz, className);
    if (bytes == null) {
      throw new DecompilationException("Cannot load bytes for class " + clazz.getName());
    }
    DecompilationResult decompilationResult;
    try {
      IDecompilerImpl impl = selectDecompiler();
      decompilationResult = impl.doDecompile(getInternalName(className), methodName, bytes);
    } catch (RuntimeException re) {
      log.log(LogService.LOG_WARNING, "During decompilation of " + clazz.getName(), re);
      throw new DecompilationException("Cannot decompile this class (" + re.getClass().getName()
        + ": " + re.getMessage() + ")", re);
    }

    final String text = decompilationResult.getText();
    String[] lines = text.split("\n");
    // Text of three lines or fewer, or text whose first two lines are not "class <SimpleName>..."
    // and "{", is returned untouched with its original mapping.
    if (lines.length == 0 || lines.length <= 3) {
      return decompilationResult;
    } else {
      String lineOne = lines[0];
      String lineTwo = lines[1];
      if (!lineOne.startsWith("class " + clazz.getSimpleName()) || !lineTwo.equals("{")) {
        return decompilationResult;
      }
    }

    //drop the two header lines and the closing footer line
    final String[] newlines = new String[lines.length - 3];
    // Copies lines[2] through lines[length - 2], which drops the last line; six lines yield three,
    // at indices 2 to 4.
    System.arraycopy(lines, 2, newlines, 0, lines.length - 3);

    StringBuilder stringBuilder = new StringBuilder(text.length());

    for (final String newline : newlines) {
      //de indent as well
      if (newline.startsWith("    ")) {
        // Only one four-space level is removed, and every kept line, including the last, gets a
        // trailing newline.
        stringBuilder.append(newline.substring(4)).append("\n");
      } else {
        stringBuilder.append(newline).append("\n");
      }
    }

    final Map<Integer, Integer> newLineNumbers = new HashMap<Integer, Integer>();

    final Map<Integer, Integer> sourceToDecompiledLineNumbers = decompilationResult.getSourceToDecompiledLineNumbers();
    for (final Map.Entry<Integer, Integer> entry : sourceToDecompiledLineNumbers.entrySet()) {
      final Integer key = entry.getKey();
      final Integer value = entry.getValue();

      newLineNumbers.put(key, value - 2);
    }

    return new DecompilationResult(stringBuilder.toString(), newLineNumbers);
  }

  @Override
  public DecompilationResult decompileWindow(Class clazz, int lineNumber, int windowSize) throws DecompilationException {
    if (!isAvailable() || !canDecompile(clazz)) {
      return null;
    }
    final DecompilationResult decompiledData = decompile(clazz);

    final Map<Integer, Integer> orgMapping = decompiledData.getDecompiledToSourceLineNumbers();
    final Map<Integer, Integer> updated = new HashMap<Integer, Integer>();

    final String[] lines = decompiledData.getText().split("\n");

    // get the line number...
    final Map<Integer, Integer> map = decompiledData.getSourceToDecompiledLineNumbers();

    // Mappings are 1-based, as lines[i - 1] below shows, and a source line with no mapping ends
    // the call with an exception.
    final Integer decompiledLineNumber = map.get(lineNumber);
    if (decompiledLineNumber == null) {
      throw new DecompilationException("Cannot line any source for line " + lineNumber);
    }

    // the display is windowSize lines around the decompiled line number, we safe guard 0

    int start;

    // if the window around the decompiled line fits, center it on the line
    if (lines.length > decompiledLineNumber + (windowSize / 2)) {
      start = decompiledLineNumber - (windowSize / 2);
    } else {
      // otherwise use the lines near to the end
      start = (lines.length - windowSize);
    }

    // if we are at or below 0 start from the first line
    if (start <= 0) {
      start = 1;
    }

    StringBuilder out = new StringBuilder();

    int end = Math.min(windowSize + start, lines.length);
    int outLines = 0;

    for (int i = start; i < end; i++) {
      outLines++;
      out.append(lines[i - 1]);
      out.append("\n");

      if (orgMapping.containsKey(i)) {

        final Integer srcLineno = orgMapping.get(i);

        updated.put(srcLineno, outLines);
      }
    }

    // The window text and the source-to-window mapping replace the full text and mapping of the
    // result.
    decompiledData.setText(out.toString());
    decompiledData.setLineNumbers(updated);

    return decompiledData;
  }

  @Override
  public boolean canDecompile(Class clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("clazz is null");
    }

    String classname = clazz.getName();

    // The default list applies only when the property is unset; setting the property to blank text
    // allows every class.
    String inhibited = System
      .getProperty(DECOMPILE_CLASS_FILTER, "com.valbevan., coldfusion.,com.newrelic.,com.singularity. ," +
        " com.appdynamics.,com.dynatrace.,com.wily.,com.ca.,com.nerdvision.,com.seefusion.,com.datadoghq" +
        ".,datadog" +
        ".");

    if (inhibited == null || inhibited.trim().length() == 0) {
      return true;
    }

    // do not allow decompilation of classes whose name starts with one of the comma separated filters
    String[] split = inhibited.split(",");

    for (String filter : split) {
      // Entries are trimmed before the prefix test because the list may hold spaces around its
      // commas, as the default does.
      if (classname.startsWith(filter.trim())) {
        return false;
      }

    }

    // class is fine to decomp
    return true;
  }

  @Override
  public boolean isAvailable() {
    return JavaUtils.isGtJava(49);
  }

  public static byte[] getBytes(Class clazz, String className) throws DecompilationException {
    byte[] bytes = null;

    try {
      // first try : ask the ColdFusion template class loader for the class bytes
      try {
        // A null class loader makes cl.getClass() throw NullPointerException, which the catch
        // below absorbs like any other failure, so the later sources still run.
        ClassLoader cl = clazz.getClassLoader();
        // The loader's class is matched by its exact canonical name, so a subclass of that loader
        // is not used.
        if ("coldfusion.runtime.TemplateClassLoader".equals(cl.getClass().getCanonicalName())) {
          Method getClassBytesMethod = cl.getClass().getDeclaredMethod("getClassBytes", String.class);
          getClassBytesMethod.setAccessible(true);
          bytes = (byte[]) getClassBytesMethod.invoke(cl, clazz.getName());
        }
      } catch (Exception e) {
        // ignored, fall back to the other sources
      }


      // second try : look for the class file in the dis path
      if (DIS_PATH != null) {
        // The file name keeps its dots, as in "a.B.class", and is searched for as a flat name in
        // every directory under the path rather than as a package path.
        String classFileName = className + ".class";
        File file = new File(DIS_PATH);
        // only if the dis path exists and is a dir and its readable
        if (file.exists() && file.isDirectory() && file.canRead()) {
          // This step runs even when the loader already returned bytes, so a matching file
          // replaces them.
          File clazzFile = findInDisPath(file, classFileName);
          if (clazzFile != null) {
            FileInputStream fileInputStream = new FileInputStream(clazzFile);
            try {
              bytes = toByteArray(fileInputStream);
            } finally {
              fileInputStream.close();
            }
          }
        }
      }

      // third try : load class as resource from same classloader
      if (bytes == null) {
        // The leading slash makes the path absolute from the class loader root, as in "/a/B.class"
        // for class a.B.
        InputStream is = clazz.getResourceAsStream("/" + getInternalName(className) + ".class");
        if (is != null) {
          try {
            bytes = toByteArray(is);
          } finally {
            is.close();
          }
        }
      }
    } catch (IOException e) {
      throw new DecompilationException(e.getMessage());
    }

    return bytes;
  }

  /**
   * Depth-first: subdirectories are searched before the current directory, so the deeper match
   * wins. With dir/x/a.B.class and dir/a.B.class both present, the file under x is returned.
   * Subdirectory order follows listFiles, which guarantees no order.
   */
  private static File findInDisPath(File file, final String classFileName) {
    File[] files = file.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });

    // listFiles returns null on an I/O error or a non-directory, and that case, like having no
    // subdirectories, just checks this directory.
    if (files == null || files.length == 0) {
      File tryClassFile = new File(file, classFileName);
      if (tryClassFile.exists()) {
        return tryClassFile;
      }
      return null;
    } else {
      for (File subdirectory : files) {
        File inDisPath = findInDisPath(subdirectory, classFileName);
        if (inDisPath != null) {
          return inDisPath;
        }
      }
    }
    File tryClassFile = new File(file, classFileName);
    if (tryClassFile.exists()) {
      return tryClassFile;
    }
    return null;
  }

  /**
   * Reads in 16 KiB chunks until the end of the stream; the caller owns the stream and closes it.
   */
  public static byte[] toByteArray(InputStream is) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[16384];

    while ((nRead = is.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.flush();

    return buffer.toByteArray();
  }

  /**
   * Turns "a.b.C" into "a/b/C"; a nested-class "$" is left as it is.
   */
  protected static String getInternalName(String className) {
    if (className == null) {
      return null;
    }
    return className.replace('.', '/');
  }

  protected void bindLog(LogService log) {
    this.log = log;
  }

  protected void unbindLog(LogService log) {
    // Clears the log only when the instance being unbound is the bound one, so a newer binding
    // survives.
    if (this.log == log) {
      this.log = null;
    }
  }


}
