// Stand-in for the Python plug-in's uv SDK check: only what this project calls. An SDK is a uv
// one when its interpreter lies in an environment that uv made: the pyvenv.cfg above its bin/ (or
// Scripts\) folder has a "uv = <version>" line.
package com.jetbrains.python.sdk.uv

import com.intellij.openapi.projectRoots.Sdk
import java.nio.file.Files
import java.nio.file.Path

val Sdk.isUv: Boolean
  get() {
    val config = homePath?.let { Path.of(it).parent?.parent?.resolve("pyvenv.cfg") } ?: return false
    return Files.isRegularFile(config) && Files.readAllLines(config).any { it.substringBefore('=').trim() == "uv" }
  }
