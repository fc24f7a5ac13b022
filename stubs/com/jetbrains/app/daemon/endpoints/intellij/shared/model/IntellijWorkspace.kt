// Stand-in for the local daemon's IDE workspace model: only what this project calls.
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

data class IntellijWorkspace(
  val id: String,
  val title: String,
  val location: String,
  val branch: String?,
  val providerName: String,
  val environmentName: String,
  val lastModified: Long?,
  val productCodes: List<String>,
)
