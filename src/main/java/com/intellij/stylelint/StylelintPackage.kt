/*
 * Wraps a stylelint Node package together with the version read from it, and points a Node run at
 * the package's command-line script.
 */
package com.intellij.stylelint

import com.google.gson.JsonParser
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import java.nio.file.Files
import java.nio.file.Path

/** A stylelint package and its version. */
class StylelintPackage private constructor(val `package`: NodePackage, val version: SemVer?) {
  /**
   * The raw version text, or "unknown" when no version could be read.
   */
  val versionStr: String get() = version?.rawVersion ?: "unknown"

  /** Makes the package's command-line script (its package.json `bin`) what Node runs. */
  fun addMainEntryJsFile(nodeTargetRun: NodeTargetRun) {
    val dir = Path.of(`package`.systemDependentPath)
    val bin = JsonParser.parseString(Files.readString(dir.resolve("package.json"))).asJsonObject.get("bin")
    // The bin value is either a single path string or an object that maps command names to paths,
    // from which the stylelint entry is taken.
    val script = if (bin.isJsonPrimitive) bin.asString else bin.asJsonObject.get("stylelint").asString
    // The script path is resolved against the package directory and normalized, so
    // bin/stylelint.mjs under /p becomes /p/bin/stylelint.mjs, and is then added as a command-line
    // parameter.
    nodeTargetRun.commandLineBuilder.addParameter(nodeTargetRun.path(dir.resolve(script).normalize().toString()))
  }

  companion object {
    @JvmStatic
    fun fromNodePackage(project: Project, nodePackage: NodePackage): StylelintPackage = StylelintPackage(nodePackage, nodePackage.getVersion(project))
  }
}
