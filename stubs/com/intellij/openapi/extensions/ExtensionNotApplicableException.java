// Stand-in for the IDE platform's ExtensionNotApplicableException: only what this project calls.
// Thrown from an extension's constructor: the host then leaves that extension out.
package com.intellij.openapi.extensions;

public final class ExtensionNotApplicableException extends RuntimeException {
  private ExtensionNotApplicableException() { super(null, null, false, false); }

  public static ExtensionNotApplicableException create() { return new ExtensionNotApplicableException(); }
}
