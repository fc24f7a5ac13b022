// Stand-in for the IDE platform's DAP client session: only what this project calls. It holds the
// adapter's proxy, the command processor, the breakpoints sent to the adapter and the descriptor's
// file resolver; stopping it disconnects from the adapter (which ends a debuggee that it launched
// and leaves one that it attached to running) and ends its scope.
package com.intellij.platform.dap;

import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Deferred;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;

public class DapDebugSession {
  private final CoroutineScope myScope;
  private final DapCommandProcessor myCommandProcessor;
  private final DapBreakpointManager myBreakpointManager = new DapBreakpointManager(this);
  private final CompletableDeferred<Unit> mySessionStopped = CompletableDeferredKt.CompletableDeferred(null);
  private volatile IDebugProtocolServer myServer;
  private volatile DefaultDapVirtualFileResolver myVirtualFileResolver = new DefaultDapVirtualFileResolver();

  public DapDebugSession(CoroutineScope scope) {
    myScope = scope;
    myCommandProcessor = new DapCommandProcessor(this, scope);
  }

  public DapCommandProcessor getCommandProcessor() { return myCommandProcessor; }

  public DapBreakpointManager getBreakpointManager() { return myBreakpointManager; }

  public IDebugProtocolServer getServer() { return myServer; }

  public void setServer(IDebugProtocolServer server) { myServer = server; }

  public DefaultDapVirtualFileResolver getVirtualFileResolver() { return myVirtualFileResolver; }

  public void setVirtualFileResolver(DefaultDapVirtualFileResolver resolver) { myVirtualFileResolver = resolver; }

  /** Completes once the session has stopped. */
  public Deferred<Unit> getSessionStopped() { return mySessionStopped; }

  /** Disconnects (waiting up to 5 seconds for the adapter), then stops the session. */
  public void stop() {
    myServer.disconnect(new DisconnectArguments()).completeOnTimeout(null, 5, TimeUnit.SECONDS).whenComplete((result, error) -> {
      mySessionStopped.complete(Unit.INSTANCE);
      CoroutineScopeKt.cancel(myScope, null);
    });
  }
}
