// Stand-in for the JavaScript debugger's editors provider: only what this project calls (the
// type).
package com.intellij.javascript.debugger

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

class JavaScriptDebuggerEditorsProvider : XDebuggerEditorsProvider()
