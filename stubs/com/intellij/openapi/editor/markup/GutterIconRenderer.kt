// Stand-in for the IDE platform's GutterIconRenderer: only what this project calls.
package com.intellij.openapi.editor.markup

abstract class GutterIconRenderer {
  enum class Alignment { RIGHT }
}
