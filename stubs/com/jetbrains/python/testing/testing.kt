// Stand-in for the Python plug-in's test-tree navigation: only what this project calls. A test id
// is looked up in the hand-built Python files of the project (com.jetbrains.python.psi.impl).
package com.jetbrains.python.testing

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyPsiFacade

/** Turns a test tree's `protocol://path` location into elements (the test console asks it). */
interface PythonTestLocator {
  fun getProtocolId(): String

  fun getLocation(protocol: String, path: String, project: Project, scope: GlobalSearchScope): List<Location>
}

object PythonUnitTestUtil {
  /** The file at [path], its class [className] and that class's function [functionName], the deepest one named. */
  @JvmStatic
  fun findLocations(project: Project, path: String, className: String?, functionName: String?): List<Location> =
    PyPsiFacade.getInstance(project).files.filter { it.virtualFile?.path == path }.mapNotNull { file ->
      if (className == null) return@mapNotNull PsiLocation(file)
      val pyClass = (file as com.jetbrains.python.psi.impl.PyFileImpl).statements.filterIsInstance<PyClass>().firstOrNull { it.name == className }
                    ?: return@mapNotNull null
      if (functionName == null) PsiLocation(pyClass) else pyClass.methods.firstOrNull { it.name == functionName }?.let { PsiLocation(it) }
    }
}
