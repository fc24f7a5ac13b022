// Stand-in for the IDE platform's FileTypeManagerImpl: only what this project calls.
// A file is ignored when its name matches one of the default ignore patterns. A file's type is the
// one that the host's plug-ins register for its extension.
package com.intellij.openapi.fileTypes.impl

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

open class FileTypeManagerImpl(protected val coroutineScope: CoroutineScope) : FileTypeManager() {
  private val ignoredPatterns = "*.pyc;*.pyo;*.rbc;*.yarb;*~;.DS_Store;.git;.hg;.svn;CVS;__pycache__;_svn;vssver.scc;vssver2.scc"
    .split(';').map { Regex(it.replace(".", "\\.").replace("*", ".*")) }

  override fun isFileIgnored(name: String): Boolean = ignoredPatterns.any { it.matches(name) }

  override fun isFileIgnored(file: VirtualFile): Boolean = isFileIgnored(file.name)

  override fun getFileTypeByFile(file: VirtualFile): FileType? =
    HOST_FILE_TYPES[file.extension]?.let { Class.forName(it).getField("INSTANCE").get(null) as FileType }

  private companion object {
    val HOST_FILE_TYPES = mapOf("py" to "com.jetbrains.python.PythonFileType")
  }
}
