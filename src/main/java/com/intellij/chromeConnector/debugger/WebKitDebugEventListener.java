package com.intellij.chromeConnector.debugger;

import org.jetbrains.annotations.Nullable;

/**
 * Events of the browser's debugger that a debug process handles itself, beside the VM's.
 */
public interface WebKitDebugEventListener {
  /**
   * A script was parsed; sourceMapURLFromResponse is the source map named by the script's HTTP
   * response, sourceMapURL the one named by the script.
   */
  void scriptParsed(String scriptId, String url, int startLine, int startColumn, int endLine, int endColumn,
                    @Nullable String sourceMapURL, @Nullable String sourceMapURLFromResponse);

  /**
   * The page's global object was cleared: its scripts are gone.
   */
  void globalObjectCleared();
}
