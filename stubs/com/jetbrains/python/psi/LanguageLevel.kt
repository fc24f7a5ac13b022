// Stand-in for the Python plug-in's LanguageLevel: only what this project calls.
package com.jetbrains.python.psi

enum class LanguageLevel(private val version: Int) {
  PYTHON27(27), PYTHON36(36), PYTHON37(37), PYTHON38(38), PYTHON39(39), PYTHON310(310), PYTHON311(311), PYTHON312(312), PYTHON313(313);

  fun isOlderThan(other: LanguageLevel): Boolean = version < other.version

  companion object {
    /** Hand-built PSI carries no level: the newest. */
    @JvmStatic
    fun forElement(element: com.intellij.psi.PsiElement): LanguageLevel = entries.last()

    /** "Python 3.8.10" gives PYTHON38; an unknown version, the newest level. */
    @JvmStatic
    fun fromPythonVersion(version: String?): LanguageLevel {
      val match = Regex("""(\d+)\.(\d+)""").find(version.orEmpty()) ?: return entries.last()
      val number = (match.groupValues[1] + match.groupValues[2]).toInt()
      return entries.firstOrNull { it.version == number } ?: entries.last()
    }
  }
}
