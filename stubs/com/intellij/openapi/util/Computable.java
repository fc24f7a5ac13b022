// Stand-in for the IDE platform's Computable: only what this project calls.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
