/*
 * Holds the backed notebook file whose language the availability checks inspect.
 */
package com.intellij.jupyter.core.premium

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

class JupyterFeatureAvailabilityContext(
  val notebookFile: BackedNotebookVirtualFile)
