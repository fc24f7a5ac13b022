// Stand-in for the IDE platform's AsyncResult: only what this project calls. A result set once,
// done or rejected; handlers added after that run at once.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public class AsyncResult<T> {
  private final List<Handler<? super T>> myDoneHandlers = new ArrayList<>();
  private final List<Runnable> myRejectedHandlers = new ArrayList<>();
  private Boolean myDone;
  private T myResult;

  public interface Handler<T> {
    void run(T t);
  }

  public @NotNull AsyncResult<T> doWhenDone(@NotNull Handler<? super T> handler) {
    synchronized (this) {
      if (myDone == null) {
        myDoneHandlers.add(handler);
        return this;
      }
    }
    if (myDone) handler.run(myResult);
    return this;
  }

  public @NotNull AsyncResult<T> doWhenRejected(@NotNull Runnable handler) {
    synchronized (this) {
      if (myDone == null) {
        myRejectedHandlers.add(handler);
        return this;
      }
    }
    if (!myDone) handler.run();
    return this;
  }

  public void setDone(T result) {
    synchronized (this) {
      if (myDone != null) return;
      myResult = result;
      myDone = true;
    }
    myDoneHandlers.forEach(handler -> handler.run(result));
  }

  public void setRejected() {
    synchronized (this) {
      if (myDone != null) return;
      myDone = false;
    }
    myRejectedHandlers.forEach(Runnable::run);
  }
}
