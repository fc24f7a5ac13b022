// Stand-in for the IDE platform's ApplicationNamesInfo: only what this project calls.
package com.intellij.openapi.application

class ApplicationNamesInfo private constructor() {
  fun getFullProductName(): String = "IDE"

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic
    fun getInstance(): ApplicationNamesInfo = instance
  }
}
