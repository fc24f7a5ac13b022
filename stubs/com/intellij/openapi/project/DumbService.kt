// Stand-in for the IDE platform's DumbService: only what this project calls. Nothing is indexed
// here, so a project is never in dumb mode.
package com.intellij.openapi.project

object DumbService {
  @JvmStatic
  fun isDumb(project: Project): Boolean = false
}
