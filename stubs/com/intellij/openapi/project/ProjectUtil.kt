// Stand-in for the IDE platform's project helpers: only what this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The folder of the project's sources: the content root it was opened with, else its base path. */
fun Project.guessProjectDir(): VirtualFile? =
  ((this as? ProjectImpl)?.contentRoot ?: basePath?.let { Path.of(it) })?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
