package com.intellij.chromeConnector.debugger;

import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

import org.chromium.sdk.Script;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A script that the VM parsed: its URL, where it starts in that resource (0-based), and its source
 * map if it has one.
 */
public class V8ScriptInfo {
  private final Script myScript;
  private final String myUrl;
  private final int myStartLine;
  private final int myStartColumn;
  private volatile SourceMap mySourceMap;

  public V8ScriptInfo(@NotNull Script script, @NotNull String url, int startLine, int startColumn) {
    myScript = script;
    myUrl = url;
    myStartLine = startLine;
    myStartColumn = startColumn;
  }

  @NotNull
  public Script getScript() {
    return myScript;
  }

  @NotNull
  public String getUrl() {
    return myUrl;
  }

  public int getStartLine() {
    return myStartLine;
  }

  public int getStartColumn() {
    return myStartColumn;
  }

  @Nullable
  public SourceMap getSourceMap() {
    return mySourceMap;
  }

  public void setSourceMap(@Nullable SourceMap sourceMap) {
    mySourceMap = sourceMap;
  }
}
