/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package A2;

import java.util.Map;

/** MethodCall under its shrunk name: g is the method, w(key) an argument. */
public final class b_2 {
  public final String g;
  private final Map<String, Object> arguments;
  /**
   * Only a map here; Flutter's MethodCall also takes a JSONObject as arguments.
   */
  public b_2(String method, Map<String, Object> arguments) {
    this.g = method;
    this.arguments = arguments;
  }
  @SuppressWarnings("unchecked")
  public <T> T w(String key) {
    return arguments == null ? null : (T) arguments.get(key);
  }
}
