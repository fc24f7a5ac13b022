// Part of the stand-in host: a file of the local file system, read through java.nio; one instance
// a path, so user data put on a file stays with it.
package com.intellij.openapi.vfs.impl

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

class LocalVirtualFile private constructor(private val path: Path) : VirtualFile() {
  companion object {
    private val files = java.util.concurrent.ConcurrentHashMap<Path, LocalVirtualFile>()

    @JvmStatic
    fun of(path: Path): LocalVirtualFile = files.computeIfAbsent(path.toAbsolutePath().normalize()) { LocalVirtualFile(it) }
  }

  override fun getName(): String = path.name.ifEmpty { path.toString() }

  override fun getPath(): String = path.toString().replace('\\', '/')

  override fun isDirectory(): Boolean = Files.isDirectory(path)

  override fun isValid(): Boolean = Files.exists(path)

  override fun getParent(): VirtualFile? = path.parent?.let { of(it) }

  override fun getChildren(): Array<VirtualFile> =
    if (!isDirectory) EMPTY_ARRAY else Files.list(path).use { s -> s.sorted().map { of(it) as VirtualFile }.toList().toTypedArray() }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(path)

  override fun getLength(): Long = Files.size(path)

  override fun getFileSystem(): VirtualFileSystem = LocalFileSystem.getInstance()

  override fun toNioPath(): Path = path

}
