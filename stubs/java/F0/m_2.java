/* Stand-in for Flutter's Android embedding, a host program that no registry here serves: see README. */
package F0;

import A2.b_2;
import E0.k;

/** MethodChannel.MethodCallHandler under its shrunk name. */
public interface m_2 {
  void k(b_2 call, k result);
}
