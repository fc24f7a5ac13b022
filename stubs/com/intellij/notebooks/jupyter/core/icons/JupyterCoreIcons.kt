// Stand-in for the notebook plug-in's icons: only what this project calls. Blank 16x16
// placeholders, one each.
package com.intellij.notebooks.jupyter.core.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object JupyterCoreIcons {
  @JvmField
  val Kernel: Icon = EmptyIcon.create(16)

  @JvmField
  val KernelWarning: Icon = EmptyIcon.create(16)

  @JvmField
  val KernelError: Icon = EmptyIcon.create(16)
}
