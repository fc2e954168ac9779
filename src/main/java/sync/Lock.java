package sync;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

/** A coroutine lock: a kotlinx Semaphore with one permit. */
public final class Lock implements Semaphore {
  private final Semaphore permits = SemaphoreKt.Semaphore(1, 0);
  @Override public int getAvailablePermits() {
    return permits.getAvailablePermits();
  }
  @Override public Object acquire(Continuation<? super Unit> continuation) {
    return permits.acquire(continuation);
  }
  @Override public boolean tryAcquire() {
    return permits.tryAcquire();
  }
  @Override public void release() {
    permits.release();
  }
}
