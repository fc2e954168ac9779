package lambdas;

import app.ralsavo.PlatformInterfaceImpl;

import java.util.function.Supplier;

/** The initializers of the app's lazy values, told apart by id. */
public final class IndexedLambda implements Supplier<Object> {
  public final int id;
  public IndexedLambda(int id) {
    this.id = id;
  }
  @Override public Object get() {
    switch (id) {
      case 1:
        return new PlatformInterfaceImpl();
      default:
        throw new IllegalStateException("no initializer " + id);
    }
  }
}
