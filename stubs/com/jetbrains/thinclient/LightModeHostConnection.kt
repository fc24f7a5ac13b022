// Stand-in for the remote IDE backend connection of the light frontend: there is no backend to
// connect to here, so it says which host the project was asked to connect to.
package com.jetbrains.thinclient

import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.base.light.LightModeConnectionService
import java.net.URI

class LightModeHostConnection : LightModeConnectionService {
  override fun connectToHost(project: Project, url: URI) {
    println("Connecting project '${project.name}' to host $url (no remote IDE backend here)")
  }

  override fun canConnect(): Boolean = true
}
