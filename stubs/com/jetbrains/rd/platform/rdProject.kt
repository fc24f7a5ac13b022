// Stand-in for the remote-development platform's project id accessors: only what this project calls.
@file:JvmName("RdProjectKt")
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId

private val RD_PROJECT_ID_KEY = Key.create<RdProjectId>("rd.project.id")

fun Project.setRdProjectId(id: RdProjectId) = putUserData(RD_PROJECT_ID_KEY, id)

fun Project.getRdProjectId(): RdProjectId? = getUserData(RD_PROJECT_ID_KEY)
