// Stand-in for the IDE platform's Function: only what this project calls.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
