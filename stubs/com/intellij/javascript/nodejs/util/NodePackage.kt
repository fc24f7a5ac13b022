// Stand-in for the Node.js plug-in's NodePackage: only what this project calls. A package folder
// (with its package.json) on this machine.
package com.intellij.javascript.nodejs.util

import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import java.nio.file.Files
import java.nio.file.Path

class NodePackage(val systemDependentPath: String) {
  val isValid: Boolean get() = Files.isRegularFile(Path.of(systemDependentPath, "package.json"))

  fun getVersion(project: Project?): SemVer? = if (!isValid) null else
    SemVer.parseFromText(JsonParser.parseString(Files.readString(Path.of(systemDependentPath, "package.json"))).asJsonObject.get("version")?.asString)
}
