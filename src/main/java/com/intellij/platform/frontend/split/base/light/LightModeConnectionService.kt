package com.intellij.platform.frontend.split.base.light

import com.intellij.openapi.project.Project
import java.net.URI

/**
 * Service for managing connections from a light mode frontend to a host backend.
 */
interface LightModeConnectionService {
  /**
   * Connect from a light IDE frontend to a backend specified by [url].
   */
  fun connectToHost(project: Project, url: URI)

  /**
   * Returns whether the current light frontend can connect to a host.
   */
  fun canConnect(): Boolean
}
