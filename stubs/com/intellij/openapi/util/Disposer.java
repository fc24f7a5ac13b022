// Stand-in for the IDE platform's Disposer: only what this project calls.
// A tree of disposables: disposing a parent disposes its children first, each once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> ourChildren = new IdentityHashMap<>();
  private static final Set<Disposable> ourDisposed = Collections.newSetFromMap(new IdentityHashMap<>());

  private Disposer() { }

  public static @NotNull Disposable newDisposable() { return newDisposable("newDisposable"); }

  public static @NotNull Disposable newDisposable(@NotNull String debugName) {
    return new Disposable() {
      @Override public void dispose() { }
      @Override public String toString() { return debugName; }
    };
  }

  public static @NotNull Disposable newDisposable(@NotNull Disposable parent) {
    Disposable child = newDisposable();
    register(parent, child);
    return child;
  }

  public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
    // A child registered under a parent that is already disposed is disposed at once here, where
    // the platform throws an exception instead.
    if (ourDisposed.contains(parent)) {
      dispose(child);
      return;
    }
    ourChildren.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static synchronized boolean isDisposed(@NotNull Disposable disposable) { return ourDisposed.contains(disposable); }

  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!ourDisposed.add(disposable)) return;
      children = ourChildren.remove(disposable);
      for (List<Disposable> siblings : ourChildren.values()) siblings.remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
    }
    disposable.dispose();
  }
}
