// Stand-in for the IDE platform's frontend type: only what this project calls.
package com.intellij.frontend

import com.intellij.openapi.util.Key

sealed class FrontendType {
  data object Monolith : FrontendType()

  data class Remote(val type: RemoteFrontendType) : FrontendType()

  enum class RemoteFrontendType { Controller, Guest }
}

object FrontendApplicationInfo {
  @JvmField
  val frontendTypeDataKey: Key<FrontendType> = Key.create("platform.frontend.type")
}
