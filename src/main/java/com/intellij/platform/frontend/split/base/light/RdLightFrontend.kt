package com.intellij.platform.frontend.split.base.light

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/**
 * Set on a project opened by the light frontend before the project initializes.
 */
private val IS_RD_LIGHT_FRONTEND_KEY: Key<Boolean> = Key.create("rd.project.isLightFrontend")

fun isRdLightFrontend(project: Project): Boolean = project.getUserData(IS_RD_LIGHT_FRONTEND_KEY) == true

@JvmName("isRdLightFrontendProject")
fun Project.isRdLightFrontend(): Boolean = isRdLightFrontend(this)

fun Project.setIsRdLightFrontend(value: Boolean) = putUserData(IS_RD_LIGHT_FRONTEND_KEY, value)
