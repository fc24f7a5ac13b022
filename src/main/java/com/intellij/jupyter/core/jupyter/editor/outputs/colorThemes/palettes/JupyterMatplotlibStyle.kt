package com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes

/**
 * The chart styles that notebooks offer for Matplotlib; the kernel knows each by its display name
 * with underscores for spaces.
 */
enum class JupyterMatplotlibStyle(val displayName: String) {
  SYNCED_WITH_IDE_THEME("Synced with IDE theme"),
  DEFAULT("Default"),
  CLASSIC("Classic"),
  GGPLOT("ggplot"),
  SEABORN("Seaborn"),
}
