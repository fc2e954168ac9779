package app.ralsavo;

import async.Resumable;

import blocks.SuspendBlock;

import callbacks.ResultCallback;

import core.NoValue;

import functions.BinaryFunction;

import java.util.ArrayList;

import scopes.Scope;

// Coroutine block that hands the collected list to the callback.
public final class InterfaceSyncCoroutine extends SuspendBlock implements BinaryFunction {
  public final ResultCallback result;
  public final ArrayList interfaces;
  public InterfaceSyncCoroutine(ResultCallback result, ArrayList interfaces, Resumable completion) {
    super(2, completion);
    this.result = result;
    this.interfaces = interfaces;
  }
  @Override public Object invoke(Object scope, Object completion) {
    // Builds a fresh block bound to the given completion and runs it, so this instance only serves
    // as a template.
    return ((InterfaceSyncCoroutine) create((Resumable) completion, (Scope) scope)).invokeSuspend(NoValue.INSTANCE);
  }
  /**
   * The value argument is ignored; only result, interfaces and completion carry over.
   */
  @Override public Resumable create(Resumable completion, Object value) {
    return new InterfaceSyncCoroutine(result, interfaces, completion);
  }
  /**
   * Finishes in one step; the outcome argument is never read.
   */
  @Override public Object invokeSuspend(Object outcome) {
    result.deliver(interfaces);
    return NoValue.INSTANCE;
  }
}
