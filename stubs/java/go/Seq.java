/* Stand-in for gomobile's go.Seq, which libbox ships and no registry here serves: see README. */
package go;

/** Holds the Android context that the Go side reads. */
public final class Seq {
  private static volatile Object context;
  private Seq() {
  }
  /**
   * Only stored here; gomobile's Seq passes the context on to Go.
   */
  public static void setContext(Object context) {
    Seq.context = context;
  }
}
