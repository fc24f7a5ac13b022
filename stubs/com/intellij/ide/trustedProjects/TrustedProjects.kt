// Stand-in for the IDE platform's TrustedProjects: only what this project calls. The stand-in host
// opens only projects that its user names, and trusts them all.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.project.Project

object TrustedProjects {
  @JvmStatic
  fun isProjectTrusted(project: Project): Boolean = true
}
