// Stand-in for the IDE platform's OpenProjectTask: only what this project calls.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import java.nio.file.Path

class OpenProjectTaskBuilder {
  var isNewProject: Boolean = false
  var projectRootDir: Path? = null
  var projectName: String? = null
  var createModule: Boolean = true
  var runConfigurators: Boolean = false
  var useDefaultProjectAsTemplate: Boolean? = null
  var preventIprLookup: Boolean = false
  var forceOpenInNewFrame: Boolean = false
  var showWelcomeScreen: Boolean = true
  var beforeInit: ((Project) -> Unit)? = null
}

/**
 * In this stub the task is a plain class with no equals or copy, unlike the platform's
 * OpenProjectTask, which is a data class.
 */
class OpenProjectTask(builder: OpenProjectTaskBuilder) {
  val isNewProject: Boolean = builder.isNewProject
  val projectRootDir: Path? = builder.projectRootDir
  val projectName: String? = builder.projectName
  val createModule: Boolean = builder.createModule
  val runConfigurators: Boolean = builder.runConfigurators
  val useDefaultProjectAsTemplate: Boolean? = builder.useDefaultProjectAsTemplate
  val preventIprLookup: Boolean = builder.preventIprLookup
  val forceOpenInNewFrame: Boolean = builder.forceOpenInNewFrame
  val showWelcomeScreen: Boolean = builder.showWelcomeScreen
  val beforeInit: ((Project) -> Unit)? = builder.beforeInit
}

fun OpenProjectTask(buildAction: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask = OpenProjectTask(OpenProjectTaskBuilder().apply(buildAction))
