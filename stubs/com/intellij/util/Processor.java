// Stand-in for the IDE platform's Processor: only what this project calls. false stops the walk.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
