package collect;

import java.util.Arrays;
import java.util.List;

public final class ListHelpers {
  private ListHelpers() {
  }
  public static List fromArray(Object[] array) {
    return Arrays.asList(array);
  }
}
