// Stand-in for the IDE platform's StartupActivity: only what this project calls.
// Registered as <postStartupActivity implementation="..."/>; runs once a project is open.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)

  interface RequiredForSmartMode : StartupActivity
}
