// Stand-in for the IDE platform's ProjectActivity: only what this project calls.
// Registered as <postStartupActivity implementation="..."/>; runs once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project): Any?
}
