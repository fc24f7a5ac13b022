// Stand-in for the IDE platform's DAP client session: only what this project calls. It holds the
// adapter's proxy, the command processor and the breakpoints sent to the adapter.
package com.intellij.platform.dap;

import kotlinx.coroutines.CoroutineScope;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;

public class DapDebugSession {
  private final DapCommandProcessor myCommandProcessor;
  private final DapBreakpointManager myBreakpointManager = new DapBreakpointManager(this);
  private volatile IDebugProtocolServer myServer;

  public DapDebugSession(CoroutineScope scope) { myCommandProcessor = new DapCommandProcessor(this, scope); }

  public DapCommandProcessor getCommandProcessor() { return myCommandProcessor; }

  public DapBreakpointManager getBreakpointManager() { return myBreakpointManager; }

  public IDebugProtocolServer getServer() { return myServer; }

  public void setServer(IDebugProtocolServer server) { myServer = server; }
}
