// Stand-in for the IDE platform's ProgressIndicatorBase: only what this project calls.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
  private volatile double myFraction;

  @Override
  public double getFraction() { return myFraction; }

  @Override
  public void setFraction(double fraction) { myFraction = fraction; }
}
