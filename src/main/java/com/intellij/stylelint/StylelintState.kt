package com.intellij.stylelint

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult
import com.intellij.openapi.vfs.VirtualFile

/** The stylelint settings of a run: the stylelint package, and the configuration file (empty: stylelint looks it up). */
class StylelintState(val stylelintPackage: NodePackage?, val configFilePath: String)

/** One stylelint run: what runs, where, on what, and whether it fixes. */
class StylelintSessionData(
  val interpreter: NodeJsInterpreter,
  val stylelintPackage: StylelintPackage,
  val workingDir: VirtualFile,
  val configFilePath: String,
  val fileToLint: VirtualFile,
  val fileToLintContent: String,
  val syntax: String?,
  val isRunStylelintFix: Boolean,
)

/** The result of `stylelint --fix`: the fixed text, or null when it was fixed on disk. */
class StylelintFixResult(val fixedContent: String?) : JSLinterAnnotationResult(emptyList(), null)
