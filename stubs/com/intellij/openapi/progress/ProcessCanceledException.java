// Stand-in for the IDE platform's ProcessCanceledException: only what this project calls.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
  public ProcessCanceledException() { }
}
