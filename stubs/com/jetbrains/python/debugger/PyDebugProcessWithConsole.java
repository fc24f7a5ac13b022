// Stand-in for the Python plug-in's PyDebugProcessWithConsole: only what this project calls.
package com.jetbrains.python.debugger;

import com.jetbrains.python.console.pydev.PydevCompletionVariant;
import com.jetbrains.python.debugger.pydev.PyDebugCallback;
import java.io.OutputStream;
import java.util.List;

public interface PyDebugProcessWithConsole {
  void consoleExec(String command, PyDebugCallback<String> callback);

  List<PydevCompletionVariant> getCompletions(String prefix) throws Exception;

  String getDescription(String prefix) throws Exception;

  void interruptDebugConsole();

  default OutputStream getDebugConsoleInputStream() { return null; }
}
