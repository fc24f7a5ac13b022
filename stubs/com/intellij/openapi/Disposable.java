// Stand-in for the IDE platform's Disposable: only what this project calls.
package com.intellij.openapi;

public interface Disposable {
  void dispose();

  interface Default extends Disposable {
    @Override
    default void dispose() { }
  }
}
