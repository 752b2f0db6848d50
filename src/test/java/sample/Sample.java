package sample;

/**
 * A class outside the decompiler's filtered prefixes, for the decompiler tests.
 */
public class Sample {
  private int total;

  public int sum(int[] values) {
    int sum = 0;
    for (int value : values) {
      sum += value;
    }
    total += sum;
    return sum;
  }

  public int total() {
    return total;
  }
}
