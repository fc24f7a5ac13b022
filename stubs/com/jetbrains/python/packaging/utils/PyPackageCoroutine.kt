// Stand-in for the Python plug-in's package coroutine scope: only what this project calls.
package com.jetbrains.python.packaging.utils

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PyPackageCoroutine {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  fun launch(project: Project, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
