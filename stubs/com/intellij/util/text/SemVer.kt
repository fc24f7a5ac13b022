// Stand-in for the IDE platform's SemVer: only what this project calls.
package com.intellij.util.text

class SemVer(val rawVersion: String, val major: Int, val minor: Int, val patch: Int) {
  fun isGreaterOrEqualThan(major: Int, minor: Int, patch: Int): Boolean =
    compareValuesBy(this, SemVer("", major, minor, patch), { it.major }, { it.minor }, { it.patch }) >= 0

  companion object {
    /** "16.2.1" (a suffix such as "-beta" aside); null when it is no such version. */
    @JvmStatic
    fun parseFromText(text: String?): SemVer? {
      val (major, minor, patch) = Regex("(\\d+)\\.(\\d+)\\.(\\d+)").matchAt(text ?: return null, 0)?.destructured ?: return null
      return SemVer(text, major.toInt(), minor.toInt(), patch.toInt())
    }
  }
}
