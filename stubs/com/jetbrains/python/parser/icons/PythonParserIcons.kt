// Stand-in for the Python plug-in's icons: only what this project calls. A blank placeholder.
package com.jetbrains.python.parser.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object PythonParserIcons {
  @JvmField
  val PythonFile: Icon = EmptyIcon.create(16)
}
