// Stand-in for the IDE platform's ApplicationInfo and BuildNumber: only what this project calls.
// The stand-in IDE's build is the system property idea.build.number, by default PY-253.1.
package com.intellij.openapi.application

class BuildNumber(val productCode: String, private val number: String) {
  fun asStringWithoutProductCode(): String = number

  override fun toString(): String = if (productCode.isEmpty()) number else "$productCode-$number"

  companion object {
    fun fromString(version: String): BuildNumber =
      if ('-' in version) BuildNumber(version.substringBefore('-'), version.substringAfter('-')) else BuildNumber("", version)
  }
}

class ApplicationInfo private constructor() {
  val build: BuildNumber = BuildNumber.fromString(System.getProperty("idea.build.number", "PY-253.1"))

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}
