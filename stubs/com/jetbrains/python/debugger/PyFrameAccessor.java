// Stand-in for the Python plug-in's PyFrameAccessor: only what this project calls.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.python.debugger.pydev.ProcessDebugger;
import com.jetbrains.python.tables.TableCommandParameters;
import com.jetbrains.python.tables.TableCommandType;

public interface PyFrameAccessor {
  PyDebugValue evaluate(String expression, boolean execute, boolean doTrunc) throws PyDebuggerException;

  XValueChildrenList loadFrame(XStackFrame frame) throws PyDebuggerException;

  XValueChildrenList loadVariable(PyDebugValue value) throws PyDebuggerException;

  XValueChildrenList loadSpecialVariables(ProcessDebugger.GROUP_TYPE groupType) throws PyDebuggerException;

  void changeVariable(PyDebugValue variable, String expression) throws PyDebuggerException;

  PyReferrersLoader getReferrersLoader();

  ArrayChunk getArrayItems(PyDebugValue variable, int rowOffset, int colOffset, int rows, int cols, String format) throws PyDebuggerException;

  XSourcePosition getSourcePositionForName(String name, String parentType);

  XSourcePosition getSourcePositionForType(String type);

  default void showNumericContainer(PyDebugValue value) { }

  default String execTableCommand(String command, TableCommandType commandType, TableCommandParameters parameters) throws PyDebuggerException { return null; }

  default String execTableImageCommand(String command, TableCommandType commandType, TableCommandParameters parameters) throws PyDebuggerException { return null; }

  default Project getProject() { return null; }

  default boolean isSimplifiedView() { return true; }
}
