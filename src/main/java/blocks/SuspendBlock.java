package blocks;

import async.Resumable;

/** A suspendable block of code taking arity arguments and finishing into completion. */
public abstract class SuspendBlock implements Resumable {
  public final int arity;
  public final Resumable completion;
  public SuspendBlock(int arity, Resumable completion) {
    this.arity = arity;
    this.completion = completion;
  }
  public abstract Resumable create(Resumable completion, Object value);
  public abstract Object invokeSuspend(Object outcome);
}
