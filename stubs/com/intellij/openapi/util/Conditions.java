// Stand-in for the IDE platform's Conditions: only what this project calls.
package com.intellij.openapi.util;

public final class Conditions {
  private Conditions() { }

  public static <T> Condition<T> alwaysTrue() { return t -> true; }
}
