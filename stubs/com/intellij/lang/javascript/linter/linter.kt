// Stand-in for the JavaScript plug-in's linter framework: only what this project calls. A linter
// run gets its input (file, text, state) and gives problems with their positions, or one
// file-level problem (with an action that shows the process's output).
package com.intellij.lang.javascript.linter

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import javax.swing.Icon

class JSLinterInput<T>(val project: Project, val psiFile: PsiFile, val fileContent: String, val state: T) {
  val virtualFile: VirtualFile get() = psiFile.virtualFile
}

/** A problem at a line and column (from 1). */
class JSLinterError(val line: Int, val column: Int, val description: String, val code: String?, val severity: String?)

class JSLinterFileLevelAnnotation @JvmOverloads constructor(val message: String, val fix: JsqtViewProcessOutputAction? = null) {
  var icon: Icon? = null
    private set

  fun withIcon(icon: Icon): JSLinterFileLevelAnnotation = apply { this.icon = icon }
}

open class JSLinterAnnotationResult protected constructor(val errors: List<JSLinterError>, val fileLevelError: JSLinterFileLevelAnnotation?) {
  companion object {
    @JvmStatic
    fun create(input: JSLinterInput<*>, fileLevelError: JSLinterFileLevelAnnotation?, configFile: VirtualFile?): JSLinterAnnotationResult =
      JSLinterAnnotationResult(emptyList(), fileLevelError)

    @JvmStatic
    fun createLinterResult(input: JSLinterInput<*>, errors: List<JSLinterError>, configFile: VirtualFile?): JSLinterAnnotationResult =
      JSLinterAnnotationResult(errors, null)
  }
}

/** Shows what a linter's process printed. */
class JsqtViewProcessOutputAction(val title: String, icon: Icon?, val commandLine: GeneralCommandLine, handler: ProcessHandler, val output: ProcessOutput)

object JSLinterUtil {
  /** Null when the interpreter and the linter's package are there; else the problem, for the whole file. */
  @JvmStatic
  fun validateInterpreterAndPackage(project: Project, interpreter: NodeJsInterpreter?, nodePackage: NodePackage?, packageName: String,
                                    file: VirtualFile): JSLinterFileLevelAnnotation? = when {
    interpreter == null -> JSLinterFileLevelAnnotation("Node.js interpreter not found")
    nodePackage == null || !nodePackage.isValid -> JSLinterFileLevelAnnotation("Please specify the $packageName package")
    else -> null
  }
}
