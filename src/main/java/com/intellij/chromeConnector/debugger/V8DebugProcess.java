/*
 * Drives a debug session for a browser tab's VM over a V8ConnectionImpl subclass. The constructor
 * registers a listener on the connection that reports each VM suspension to the session as a new
 * ChromeSuspendContext, and disposing the process unregisters it. Line breakpoints go through one
 * ChromeLineBreakpointHandler. Subclasses record parsed scripts with addScript and clearScripts,
 * can load their source maps with getSourceMap, and name the browser and the tab's current URL.
 */
package com.intellij.chromeConnector.debugger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.chromeConnector.connection.ChromeDebugEventAdapter;
import com.intellij.chromeConnector.connection.impl.V8ConnectionImpl;
import com.intellij.chromeConnector.debugger.frame.ChromeSuspendContext;
import com.intellij.execution.ExecutionResult;
import com.intellij.javascript.debugger.JavaScriptDebuggerEditorsProvider;
import com.intellij.javascript.debugger.impl.DebuggableFileFinder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.impl.XSourcePositionImpl;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.chromium.sdk.CallFrame;
import org.chromium.sdk.DebugContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Debugs the JavaScript VM of a browser tab through a connection: line breakpoints, the scripts the
 * VM parsed, and the stops of the VM, which the session is told of.
 */
public abstract class V8DebugProcess<C extends V8ConnectionImpl> extends XDebugProcess implements Disposable {
  private static final Logger LOG = Logger.getInstance(V8DebugProcess.class);

  protected final C connection;
  private final DebuggableFileFinder myFinder;
  private final ChromeLineBreakpointHandler myBreakpointHandler;
  /**
   * Keyed by the VM's script id; an addScript call with an id already present replaces that
   * script's info.
   */
  protected final Map<String, V8ScriptInfo> idToScriptInfo = new ConcurrentHashMap<>();

  protected V8DebugProcess(@NotNull XDebugSession session, @NotNull DebuggableFileFinder finder, @NotNull C connection,
                           @Nullable ExecutionResult executionResult) {
    super(session);
    this.connection = connection;
    myFinder = finder;
    myBreakpointHandler = new ChromeLineBreakpointHandler(this, true);
    // This process is the listener's parent Disposable, so the listener is removed on disposal;
    // until then each suspension builds a fresh context, and nothing from an earlier stop is
    // reused.
    connection.addDebugListener(new ChromeDebugEventAdapter() {
      @Override
      public void suspended(@NotNull DebugContext context) {
        getSession().positionReached(new ChromeSuspendContext(V8DebugProcess.this, context));
      }
    }, this);
  }

  public abstract String getBrowserName();

  public abstract String getCurrentLocationUrl();

  @NotNull
  public C getBrowserConnection() {
    return connection;
  }

  @NotNull
  public DebuggableFileFinder getFinder() {
    return myFinder;
  }

  @NotNull
  @Override
  public XDebuggerEditorsProvider getEditorsProvider() {
    return new JavaScriptDebuggerEditorsProvider();
  }

  @Override
  public XBreakpointHandler<?> @NotNull [] getBreakpointHandlers() {
    return new XBreakpointHandler<?>[]{myBreakpointHandler};
  }

  /**
   * A breakpoint shows as unverified until the VM has set it.
   */
  public void validateBreakpoint(@NotNull XLineBreakpoint<?> breakpoint) {
    getSession().updateBreakpointPresentation(breakpoint, null, null);
  }

  @NotNull
  public String getBreakpointFileUrl(@NotNull XLineBreakpoint<?> breakpoint) {
    return breakpoint.getFileUrl();
  }

  /**
   * Where the frame stands in the IDE's files, when its script is one of them.
   */
  @Nullable
  public XSourcePosition getSourceInfo(@NotNull CallFrame frame) {
    // The frame's line goes to XSourcePositionImpl unchanged, with no shift for the script's start
    // line; a script URL that the finder matches to no file gives null.
    VirtualFile file = myFinder.findFile(frame.getScriptUrl());
    return file == null ? null : XSourcePositionImpl.create(file, frame.getLine());
  }

  protected void addScript(@NotNull String scriptId, @NotNull V8ScriptInfo scriptInfo) {
    idToScriptInfo.put(scriptId, scriptInfo);
  }

  protected void clearScripts() {
    idToScriptInfo.clear();
  }

  /**
   * Loads the script's source map: the one the script names, else the one its response named,
   * resolved against the script's URL. Null when there is none or it can't be read.
   */
  @Nullable
  protected SourceMap getSourceMap(@Nullable String sourceMapURL, @Nullable String sourceMapURLFromResponse, @NotNull V8ScriptInfo scriptInfo) {
    // A blank value counts as absent: sourceMapURL "  " with sourceMapURLFromResponse "app.js.map"
    // picks "app.js.map", and when both are blank the method returns null before any I/O.
    String url = StringUtil.isEmptyOrSpaces(sourceMapURL) ? sourceMapURLFromResponse : sourceMapURL;
    if (StringUtil.isEmptyOrSpaces(url)) {
      return null;
    }
    try {
      // A relative name resolves against the script URL: a script ending in /js/app.js with the
      // map "app.js.map" gives /js/app.js.map, while an absolute map URL stays as it is.
      URI mapUri = URI.create(scriptInfo.getUrl()).resolve(url);
      JsonObject map;
      // The whole map is read and decoded as UTF-8, and the stream is closed even when parsing
      // fails.
      try (InputStream stream = mapUri.toURL().openStream()) {
        map = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      }
      List<String> sources = new ArrayList<>();
      // Each source resolves against the map's URI, not the script's: "../src/a.ts" in a map under
      // /js/ becomes /src/a.ts. A map with no "sources" array fails here and ends in the catch.
      for (JsonElement source : map.getAsJsonArray("sources")) {
        sources.add(mapUri.resolve(source.getAsString()).toString());
      }
      return new SourceMap(mapUri.toString(), sources);
    }
    catch (Exception e) {
      LOG.info("Cannot load source map " + url + " of " + scriptInfo.getUrl() + ": " + e);
      return null;
    }
  }

  /**
   * There is nothing of its own to release, but disposal still unregisters the suspend listener
   * added in the constructor.
   */
  @Override
  public void dispose() {
  }
}
