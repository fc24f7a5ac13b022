// Stand-in for the IDE platform's Ref: only what this project calls.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T myValue;

  public Ref(T value) { myValue = value; }

  public T get() { return myValue; }

  public void set(T value) { myValue = value; }
}
