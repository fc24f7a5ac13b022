// Stand-in for the IDE platform's run configuration helpers: only what this project calls.
package com.intellij.execution.util

object ProgramParametersConfigurator {
  /** Splits a command line at blanks outside double quotes; the quotes are dropped. */
  @JvmStatic
  fun expandMacrosAndParseParameters(parameters: String?): MutableList<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var quoted = false
    var inToken = false
    for (c in parameters.orEmpty()) {
      when {
        c == '"' -> { quoted = !quoted; inToken = true }
        c.isWhitespace() && !quoted -> { if (inToken) result.add(current.toString()); current.clear(); inToken = false }
        else -> { current.append(c); inToken = true }
      }
    }
    if (inToken) result.add(current.toString())
    return result
  }
}

/** The variables of the configuration's env files: none here, as no configuration has any. */
fun configureEnvsFromFiles(configuration: Any, ignoreErrors: Boolean): Map<String, String> = emptyMap()
