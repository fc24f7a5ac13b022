package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterPyUtils {
  /** The module whose Python SDK runs [file]'s code; null outside every module. */
  fun getSuitableModule(project: Project, file: VirtualFile): Module? = ModuleUtilCore.findModuleForFile(file, project)
}

/** Whether the notebook's language is Python, by its language info or else its kernel spec. */
fun JupyterNotebook.isPyNotebook(): Boolean = (languageInfo?.name ?: kernelSpec?.language).equals("python", ignoreCase = true)

fun BackedNotebookVirtualFile.isPyNotebook(): Boolean = notebookOrNull?.isPyNotebook() == true
