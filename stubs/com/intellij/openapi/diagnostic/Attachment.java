// Stand-in for the IDE platform's log attachment: only what this project calls. A named text that
// goes with a logged error.
package com.intellij.openapi.diagnostic;

public final class Attachment {
  private final String myPath;
  private final String myContent;

  public Attachment(String path, String content) {
    myPath = path;
    myContent = content;
  }

  @Override
  public String toString() { return myPath + ":\n" + myContent; }
}
