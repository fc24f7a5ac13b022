// Stand-in for the IDE platform's ThrowableComputable: only what this project calls.
package com.intellij.openapi.util;

public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
