package com.google.common.util.concurrent;

import java.util.concurrent.Callable;

/** A Runnable that dispatches to one of two tasks depending on its type. */
public final class h implements Runnable {
  public final int c;
  public final Object d;

  public h(Object target, int type) {
    c = type;
    d = target;
  }

  @Override
  public final void run() {
    // Type 0 casts the target to ListenableFutureAdapter; any other value casts it to Callable, so
    // a mismatched target throws ClassCastException.
    int type = this.c;
    Object target = this.d;
    switch (type) {
      case 0:
        JdkFutureAdapters.ListenableFutureAdapter.a((JdkFutureAdapters.ListenableFutureAdapter) target);
        return;
      default:
        WrappingExecutorService.a((Callable) target);
        return;
    }
  }
}
