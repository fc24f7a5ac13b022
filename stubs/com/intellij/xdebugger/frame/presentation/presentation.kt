// Stand-in for the IDE platform's value presentations: only what this project calls.
package com.intellij.xdebugger.frame.presentation

abstract class XValuePresentation {
  open val type: String? get() = null
}

class XRegularValuePresentation @JvmOverloads constructor(val value: String, override val type: String?, val separator: String = " = ") : XValuePresentation()
