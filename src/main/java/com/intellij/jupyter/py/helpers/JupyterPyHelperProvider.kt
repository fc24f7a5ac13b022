/*
 * Declares an extension point for providers that locate Python helper directories for a notebook
 * and the root of its helper server. Each companion lookup asks the registered providers in order
 * and uses the first one whose isApplicable accepts the file. When no provider applies, the path
 * lookups return an empty list, while getHelperServerRoot throws. The package names requested
 * depend on the debugger backend. getLocalPaths resolves those names inside the locally bundled
 * helpers instead of going through a provider.
 */
package com.intellij.jupyter.py.helpers

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.community.helpersLocator.PythonHelpersLocator
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.sdk.PythonSdkUtil
import java.nio.file.Path

interface JupyterPyHelperProvider {
  val serverRoot: Path

  fun isApplicable(file: BackedNotebookVirtualFile, project: Project): Boolean

  fun getPaths(file: BackedNotebookVirtualFile, project: Project, requiredPackages: List<String>): List<Path>

  companion object {
    private val EP: ExtensionPointName<JupyterPyHelperProvider> =
      ExtensionPointName("com.intellij.jupyter.core.jupyterPyHelperProvider")

    fun getSysPathInjections(file: BackedNotebookVirtualFile, project: Project, variablesBackend: PyDebuggerBackend): List<Path> {
      // The backend decides which names are passed to the provider. PYDEVD, for example, asks for
      // two paths.
      val requiredPackages = when (variablesBackend) {
        PyDebuggerBackend.DEBUGPY -> listOf("")
        PyDebuggerBackend.PYDEVD -> listOf("pydev", "jupyter_debug")
      }
      // Only the first applicable provider in extension order is used, and any later ones are
      // never consulted.
      return EP.extensionList.find { it.isApplicable(file, project) }?.getPaths(file, project, requiredPackages) ?: emptyList()
    }

    fun resolvePathForPackage(file: BackedNotebookVirtualFile, project: Project, packageName: String): List<Path> {
      // This does the same lookup as above, but for a single caller-chosen package name.
      return EP.extensionList.find { it.isApplicable(file, project) }?.getPaths(file, project, listOf(packageName)) ?: emptyList()
    }

    fun getHelperServerRoot(file: BackedNotebookVirtualFile, project: Project): Path {
      val provider = EP.extensionList.find { it.isApplicable(file, project) }
      // If no provider applies, checkNotNull throws IllegalStateException with this message.
      return checkNotNull(provider?.serverRoot) { "Server root is not found" }
    }

    fun getSdk(file: BackedNotebookVirtualFile, project: Project): Sdk? {
      // The module is null when the notebook's file is not in any module, and that null is passed
      // straight to findPythonSdk.
      val module = ModuleUtilCore.findModuleForFile(file.file, project)
      return PythonSdkUtil.findPythonSdk(module)
    }

    fun getLocalPaths(requiredPackages: List<String>): List<Path> {
      // Returns one path per requested name, in the same order. An empty input gives an empty
      // result.
      return requiredPackages.map { PythonHelpersLocator.findPathInHelpers(it) }
    }

    // For DEBUGPY this returns three package names, unlike the list built in getSysPathInjections.
    // For PYDEVD the two lists match.
    fun selectPackagesForUpload(variablesBackend: PyDebuggerBackend): List<String> {
      return when (variablesBackend) {
        PyDebuggerBackend.DEBUGPY -> listOf(
          "debugpy",
          "pycharm_tables",
          "pycharm_jupyter",
        )
        PyDebuggerBackend.PYDEVD -> listOf(
          "pydev",
          "jupyter_debug",
        )
      }
    }
  }
}
