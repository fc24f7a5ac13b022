package com.intellij.python.dap.run

import com.intellij.openapi.project.Project
import java.nio.file.InvalidPathException
import java.nio.file.Path

/** What debugpy needs to launch a Python program or module. */
class DebugpyRunConfig(
  val pythonPath: String,
  val pythonOptions: List<String>,
  val env: Map<String, String>,
  val justMyCode: Boolean,
) {
  var cwd: String? = null
  var pathMappings: List<Map<String, String>>? = null
  /** A program's path or a module's name ([ModuleOrProgram.path]). */
  var target: String? = null
  /** How the debuggee connects back to the adapter: "native" or "tcp". */
  var transport: String? = null
  val args: MutableList<String> = mutableListOf()

  /** The arguments of debugpy's launch request; the debuggee runs in the client's terminal. */
  fun toLaunchArguments(): Map<String, Any?> = buildMap {
    put("type", "python")
    put("python", pythonPath)
    put("pythonArgs", pythonOptions)
    target?.let { put(if (isPath(it)) "program" else "module", it) }
    put("args", args)
    put("cwd", cwd)
    put("env", env)
    put("justMyCode", justMyCode)
    pathMappings?.let { put("pathMappings", it) }
    transport?.let { put("transport", it) }
    put("console", "integratedTerminal")
  }

  private fun isPath(target: String): Boolean = try { Path.of(target).isAbsolute } catch (_: InvalidPathException) { false }
}

sealed class ModuleOrProgram(val path: String) {
  class Module(name: String) : ModuleOrProgram(name)
  class Program(path: String) : ModuleOrProgram(path)
}

/** The script's absolute path: a relative one is taken from the working directory, else from the project's. */
fun getProgramPath(project: Project, script: String, workingDirectory: String?): Path {
  val path = Path.of(script)
  if (path.isAbsolute) return path
  val base = workingDirectory?.takeIf { it.isNotBlank() } ?: project.basePath ?: ""
  return Path.of(base).resolve(path).normalize()
}
