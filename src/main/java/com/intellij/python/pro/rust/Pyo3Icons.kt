package com.intellij.python.pro.rust

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object Pyo3Icons {
  /** The gutter icon from Python declarations to their Rust items. */
  @JvmField
  val pyiToRust: Icon = IconLoader.getIcon("/icons/pyiToRust.svg", Pyo3Icons::class.java)
}
