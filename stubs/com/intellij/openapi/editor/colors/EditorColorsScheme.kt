// Stand-in for the IDE platform's EditorColorsScheme: only what this project calls. A color scheme
// by its name.
package com.intellij.openapi.editor.colors

open class EditorColorsScheme(val name: String)
