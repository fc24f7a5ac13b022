// Stand-in for the IDE platform's InitProjectActivity: only what this project calls.
// Registered as <initProjectActivity implementation="..."/>; runs while a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface InitProjectActivity {
  val isEssential: Boolean get() = false

  suspend fun run(project: Project)
}
