package text;

public final class StringHelpers {
  private StringHelpers() {
  }
  public static boolean startsWith(String text, String prefix) {
    return text.startsWith(prefix);
  }
  /** Drops leading and trailing whitespace. */
  public static CharSequence trim(CharSequence text) {
    return text.toString().trim();
  }
}
