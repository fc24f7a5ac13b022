// Stand-in for the IDE platform's Ref: only what this project calls.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T myValue;

  public Ref(T value) { myValue = value; }

  public static <T> Ref<T> create() { return new Ref<>(null); }

  public static <T> Ref<T> create(T value) { return new Ref<>(value); }

  public static <T> T deref(Ref<T> ref) { return ref == null ? null : ref.get(); }

  public T get() { return myValue; }

  public void set(T value) { myValue = value; }
}
