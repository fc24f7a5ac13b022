// Stand-in for the IDE platform's Semaphore: only what this project calls. waitFor waits until
// every down() has had its up().
package com.intellij.util.concurrency;

public final class Semaphore {
  private int myDowns;

  public synchronized void down() { myDowns++; }

  public synchronized void up() {
    myDowns--;
    notifyAll();
  }

  /** True when the count reached zero within the given milliseconds. */
  public synchronized boolean waitFor(long timeout) {
    long end = System.currentTimeMillis() + timeout;
    try {
      for (long left = timeout; myDowns > 0 && left > 0; left = end - System.currentTimeMillis()) wait(left);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return myDowns <= 0;
  }
}
