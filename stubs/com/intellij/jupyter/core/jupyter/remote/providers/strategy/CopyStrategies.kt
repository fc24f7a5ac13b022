// Stand-in for the notebook server's remote file copying: only what this project calls. There is
// no notebook server here: a local file copy prints where it was asked to go.
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.commands.PasteCommand
import com.intellij.notebooks.core.remote.JupyterRemotePath
import java.nio.file.Path

class LocalToRemoteCopyStrategy(private val command: PasteCommand) {
  suspend fun copyFile(source: Path, newName: String, target: JupyterRemotePath) = println("[remote] no notebook server to copy $source to ${target.resolve(newName).fullPath}")

  suspend fun copyDirectory(source: Path, newName: String, target: JupyterRemotePath) = copyFile(source, newName, target)
}

abstract class RemoteToRemoteCopyStrategyBase {
  abstract suspend fun copyFile(source: JupyterRemotePath, newName: String, target: JupyterRemotePath)

  abstract suspend fun copyDirectory(source: JupyterRemotePath, newName: String, target: JupyterRemotePath)
}
