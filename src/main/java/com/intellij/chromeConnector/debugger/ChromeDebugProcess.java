/*
 * V8 debug process for Chrome, reached through the extension-backed connection. The constructor
 * queues console enabling on the connection. Once the session is initialized, it opens the
 * connection at the start URL with a console printer and itself as the event listener.
 * Script-parsed events then register script info with a resolved source map, and a cleared global
 * object drops every known script.
 */
package com.intellij.chromeConnector.debugger;

import com.intellij.chromeConnector.extension.ExtBackedChromeConnection;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.javascript.debugger.ConsolePrinter;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.frame.XValueMarkerProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChromeDebugProcess extends V8DebugProcess<ExtBackedChromeConnection> implements WebKitDebugEventListener {
  @Nullable
  private final String initialUrl;

  public ChromeDebugProcess(@NotNull XDebugSession session,
                            @NotNull DebuggableFileFinder debuggableFileFinder,
                            @NotNull ExtBackedChromeConnection connection,
                            @Nullable String url,
                            @Nullable ExecutionResult executionResult) {
    super(session, debuggableFileFinder, connection, executionResult);

    this.initialUrl = url;

    // Console enabling goes through the connection's request queue rather than being invoked on
    // the remote debugger directly from the constructor.
    connection.queueRequest(new Runnable() {
      @Override
      public void run() {
        ChromeDebugProcess.this.connection.getRemoteDebugger().enableConsole();
      }
    });
  }

  @Override
  public String getBrowserName() {
    return BrowsersConfiguration.BrowserFamily.CHROME.getName();
  }

  @Override
  public XValueMarkerProvider<?, ?> createValueMarkerProvider() {
    // Returning null means this process offers no value marker provider.
    return null;
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    // The run content descriptor's console must be a ConsoleView; any other console type fails
    // this cast.
    ConsoleView consoleView = (ConsoleView)getSession().getRunContentDescriptor().getExecutionConsole();
    connection.open(initialUrl == null ? "http://" : initialUrl, new ConsolePrinter(this, consoleView), consoleView, this);
  }

  @Override
  public String getCurrentLocationUrl() {
    return connection.getCurrentUrl();
  }

  @Override
  public void scriptParsed(final String scriptId, final String url, final int startLine, final int startColumn, final int endLine, int endColumn,
                           @Nullable final String sourceMapURL, @Nullable String sourceMapURLFromResponse) {
    // Script info is built from the start line and column only; the end line and column are not
    // used here.
    V8ScriptInfo scriptInfo = connection.jsVm.createScriptInfo(scriptId, url, startLine, startColumn, idToScriptInfo);
    // The source map is resolved from both the script's own source map URL and the one taken from
    // the response, and needs the script info just created.
    scriptInfo.setSourceMap(getSourceMap(sourceMapURL, sourceMapURLFromResponse, scriptInfo));

    addScript(scriptId, scriptInfo);
  }

  @Override
  public void globalObjectCleared() {
    // Every registered script is dropped, so later scriptParsed events rebuild the script list
    // from scratch.
    clearScripts();
  }
}
