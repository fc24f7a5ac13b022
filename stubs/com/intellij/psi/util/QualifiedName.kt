// Stand-in for the IDE platform's QualifiedName: only what this project calls. A dotted name.
package com.intellij.psi.util

data class QualifiedName(val components: List<String>) {
  val componentCount: Int get() = components.size
  val lastComponent: String? get() = components.lastOrNull()

  fun removeLastComponent(): QualifiedName = QualifiedName(components.dropLast(1))

  fun endsWith(suffix: String): Boolean = lastComponent == suffix

  override fun toString(): String = components.joinToString(".")

  companion object {
    @JvmStatic
    fun fromDottedString(name: String): QualifiedName = QualifiedName(name.split('.'))
  }
}
