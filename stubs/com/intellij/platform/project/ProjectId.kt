// Stand-in for the IDE platform's project ids: only what this project calls. A project is known
// by its location hash across the frontend and the backend.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val value: String)

fun Project.projectId(): ProjectId = ProjectId(locationHash)
