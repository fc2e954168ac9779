/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package E0;

/** MethodChannel.Result under its shrunk name: a = error, b = notImplemented, c = success. */
public interface k {
  void a(String errorCode, String errorMessage, Object errorDetails);
  void b();
  void c(Object result);
}
