// Stand-in for the Python plug-in's package management listener: only what this project calls.
package com.jetbrains.python.packaging.common

import com.intellij.openapi.projectRoots.Sdk

interface PythonPackageManagementListener {
  fun packagesChanged(sdk: Sdk)
}
