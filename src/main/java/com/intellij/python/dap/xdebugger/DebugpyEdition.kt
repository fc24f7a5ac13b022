package com.intellij.python.dap.xdebugger

/** Which debugpy the adapter runs: the IDE's own build (with its extra requests) or another one. */
enum class DebugpyEdition { BUNDLED, EXTERNAL }

/** The names under which debugpy groups special and protected members. */
data class DebugpyGroupNamesScheme(val specialVariablesName: String, val protectedVariablesName: String)

private val BUNDLED_SCHEME = DebugpyGroupNamesScheme("Special Variables", "Protected Attributes")
private val EXTERNAL_SCHEME = DebugpyGroupNamesScheme("special variables", "protected variables")

fun getNamingScheme(edition: DebugpyEdition): DebugpyGroupNamesScheme =
  if (edition == DebugpyEdition.BUNDLED) BUNDLED_SCHEME else EXTERNAL_SCHEME
