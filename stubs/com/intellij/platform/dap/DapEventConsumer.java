// Stand-in for the IDE platform's DAP event consumer: only what this project calls. The adapter's
// events, as the client gets them; those that the debug process does not handle are dropped.
package com.intellij.platform.dap;

import org.eclipse.lsp4j.debug.BreakpointEventArguments;
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments;
import org.eclipse.lsp4j.debug.ContinuedEventArguments;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.ProcessEventArguments;
import org.eclipse.lsp4j.debug.ProgressEndEventArguments;
import org.eclipse.lsp4j.debug.ProgressStartEventArguments;
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadEventArguments;

public interface DapEventConsumer {
  void output(OutputEventArguments args);

  void initialized();

  void stopped(StoppedEventArguments args);

  default void terminated() { }

  default void terminated(TerminatedEventArguments args) { terminated(); }

  default void capabilities(CapabilitiesEventArguments args) { }

  default void thread(ThreadEventArguments args) { }

  default void continued(ContinuedEventArguments args) { }

  default void breakpoint(BreakpointEventArguments args) { }

  default void process(ProcessEventArguments args) { }

  default void exited(ExitedEventArguments args) { }

  default void progressStart(ProgressStartEventArguments args) { }

  default void progressUpdate(ProgressUpdateEventArguments args) { }

  default void progressEnd(ProgressEndEventArguments args) { }
}
