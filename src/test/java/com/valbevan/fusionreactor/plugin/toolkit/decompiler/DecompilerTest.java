package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import sample.Sample;

class DecompilerTest {
  /** The line of "sum += value;" in sample/Sample.java. */
  private static final int SUM_LINE = 12;

  @Test
  void decompilesAClassAMethodAndAWindow() throws Exception {
    IDecompiler decompiler = HostFixture.service(IDecompiler.class);
    DecompilationResult whole = decompiler.decompile(Sample.class);
    assertTrue(whole.getText().contains("public class Sample"));
    // Values in the line map are 1-based, hence the minus one when indexing the split text.
    String sumLine = whole.getText().split("\n")[whole.getSourceToDecompiledLineNumbers().get(SUM_LINE) - 1];
    assertEquals("sum += value;", sumLine.trim());

    DecompilationResult method = decompiler.decompileMethodToLines(Sample.class, "sum");
    String[] lines = method.getText().split("\n");
    // The method cut starts at its signature and ends at its closing brace.
    assertTrue(lines[0].startsWith("public int sum("), lines[0]);
    assertEquals("}", lines[lines.length - 1]);
    assertEquals("sum += value;", lines[method.getSourceToDecompiledLineNumbers().get(SUM_LINE) - 1].trim());

    DecompilationResult window = decompiler.decompileWindow(Sample.class, SUM_LINE, 10);
    lines = window.getText().split("\n");
    // The window never has more lines than requested.
    assertTrue(lines.length <= 10);
    assertEquals("sum += value;", lines[window.getSourceToDecompiledLineNumbers().get(SUM_LINE) - 1].trim());

    assertNull(decompiler.decompile(DecompilerImpl.class));
  }

  /**
   * Ignores its arguments and returns the same preset text each time, with a fresh copy of the
   * map, so a caller that rewrites the map leaves later results unchanged.
   */
  static class Fixed implements IDecompilerImpl {
    final String text;
    final Map<Integer, Integer> lines;

    Fixed(String text, Map<Integer, Integer> lines) {
      this.text = text;
      this.lines = lines;
    }

    @Override
    public DecompilationResult doDecompile(String internalName, String methodName, byte[] bytes) {
      return new DecompilationResult(text, new HashMap<Integer, Integer>(lines));
    }
  }

  /**
   * The lower-case class name stands as written; the selection test shows an instance of it is
   * chosen over implementations added earlier.
   */
  static class fernflowerDecompiler extends Fixed {
    fernflowerDecompiler() {
      super("", Collections.<Integer, Integer>emptyMap());
    }
  }

  @Test
  void selectionPrefersTheOnlyOneThenFernflowerThenTheFirst() throws Exception {
    DecompilerImpl impl = new DecompilerImpl();
    assertEquals("No decompiler implementation available", assertThrows(DecompilationException.class, impl::selectDecompiler).getMessage());
    Fixed first = new Fixed("", Collections.<Integer, Integer>emptyMap());
    impl.addDecompiler(first);
    assertSame(first, impl.selectDecompiler());
    impl.addDecompiler(new Fixed("", Collections.<Integer, Integer>emptyMap()));
    // A second plain implementation does not displace the first one added.
    assertSame(first, impl.selectDecompiler());
    fernflowerDecompiler fernflower = new fernflowerDecompiler();
    impl.addDecompiler(fernflower);
    assertSame(fernflower, impl.selectDecompiler());
  }

  @Test
  void classFilterDefaultsReplacementAndBlank() {
    DecompilerImpl impl = new DecompilerImpl();
    assertFalse(impl.canDecompile(DecompilerImpl.class));
    assertTrue(impl.canDecompile(Sample.class));
    try {
      System.setProperty(DecompilerImpl.DECOMPILE_CLASS_FILTER, " java. , sample.");
      assertFalse(impl.canDecompile(Sample.class));
      assertTrue(impl.canDecompile(DecompilerImpl.class));
      // A blank value leaves even String allowed.
      System.setProperty(DecompilerImpl.DECOMPILE_CLASS_FILTER, "  ");
      assertTrue(impl.canDecompile(String.class));
    } finally {
      // System properties are JVM-wide, so the filter is cleared in finally to keep other tests on
      // the defaults.
      System.clearProperty(DecompilerImpl.DECOMPILE_CLASS_FILTER);
    }
    // A null class throws rather than answering false.
    assertThrows(IllegalArgumentException.class, () -> impl.canDecompile(null));
  }

  @Test
  void methodCutDropsHeaderAndFooterDeIndentsAndRenumbers() throws Exception {
    DecompilerImpl impl = new DecompilerImpl();
    impl.addDecompiler(new Fixed("class Sample\n{\n    int sum() {\n        return 1;\n    }\n}", Collections.singletonMap(10, 4)));
    DecompilationResult cut = impl.decompileMethodToLines(Sample.class, "sum");
    assertEquals("int sum() {\n    return 1;\n}\n", cut.getText());
    assertEquals(Collections.singletonMap(10, 2), cut.getSourceToDecompiledLineNumbers());

    impl = new DecompilerImpl();
    impl.addDecompiler(new Fixed("class Other\n{\n    int sum() {\n    }\n}", Collections.singletonMap(10, 4)));
    // When the text's class is Other rather than Sample, the whole text comes back unchanged.
    assertEquals("class Other\n{\n    int sum() {\n    }\n}", impl.decompileMethodToLines(Sample.class, "sum").getText());
  }

  @Test
  void windowAtTheStartAndAtTheEnd() throws Exception {
    StringBuilder text = new StringBuilder();
    Map<Integer, Integer> lines = new HashMap<Integer, Integer>();
    for (int line = 1; line <= 30; line++) {
      text.append("line ").append(line).append('\n');
      lines.put(100 + line, line);
    }
    DecompilerImpl impl = new DecompilerImpl();
    impl.addDecompiler(new Fixed(text.toString(), lines));

    DecompilationResult start = impl.decompileWindow(Sample.class, 102, 10);
    assertTrue(start.getText().startsWith("line 1\n"));
    assertEquals(10, start.getText().split("\n").length);
    assertEquals(Integer.valueOf(2), start.getSourceToDecompiledLineNumbers().get(102));

    DecompilationResult middle = impl.decompileWindow(Sample.class, 115, 10);
    assertTrue(middle.getText().startsWith("line 10\n"));
    assertEquals(Integer.valueOf(6), middle.getSourceToDecompiledLineNumbers().get(115));

    DecompilationResult end = impl.decompileWindow(Sample.class, 128, 10);
    assertTrue(end.getText().startsWith("line 20\n"));
    assertEquals(Integer.valueOf(9), end.getSourceToDecompiledLineNumbers().get(128));

    assertThrows(DecompilationException.class, () -> impl.decompileWindow(Sample.class, 1, 10));
  }
}
