// Stand-in for the Python plug-in's .pyi stub files: only what this project calls. No .pyi file
// is built here.
package com.jetbrains.python.pyi

import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.resolve.RatedResolveResult

interface PyiFile : PyFile {
  fun multiResolveName(name: String, exported: Boolean): List<RatedResolveResult>
}
