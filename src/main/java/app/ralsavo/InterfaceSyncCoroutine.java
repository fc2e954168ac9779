/*
 * Implements a two-argument suspend lambda that passes the captured list to the c method of the
 * captured k object and then completes. The two references are fixed at construction and copied
 * into each new instance.
 */
package app.ralsavo;

import E0.k;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

// Coroutine block that hands the collected list to the callback.
public final class InterfaceSyncCoroutine extends SuspendLambda
    implements Function2<Object, Object, Object> {
  public final k result;
  public final ArrayList interfaces;
  public InterfaceSyncCoroutine(k result, ArrayList interfaces, Continuation completion) {
    // Arity 2 matches the Function2 interface this class implements.
    super(2, completion);
    this.result = result;
    this.interfaces = interfaces;
  }
  @Override public Object invoke(Object scope, Object completion) {
    // Each call builds a fresh instance bound to the given completion and runs its body at once;
    // create does not use the scope argument.
    return ((InterfaceSyncCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
  }
  @Override public Continuation create(Object value, Continuation completion) {
    return new InterfaceSyncCoroutine(result, interfaces, completion);
  }
  /**
   * The outcome argument is unused, and with no suspension point the body always returns Unit
   * right after the call.
   */
  @Override public Object invokeSuspend(Object outcome) {
    result.c(interfaces);
    return Unit.INSTANCE;
  }
}
