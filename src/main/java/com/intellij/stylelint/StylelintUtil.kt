package com.intellij.stylelint

import com.intellij.openapi.vfs.VirtualFile

object StylelintUtil {
  private val CONFIG_FILE_NAMES = listOf(".stylelintrc", ".stylelintrc.json", ".stylelintrc.yaml", ".stylelintrc.yml", ".stylelintrc.js",
                                         ".stylelintrc.cjs", ".stylelintrc.mjs", "stylelint.config.js", "stylelint.config.cjs",
                                         "stylelint.config.mjs", "package.json")

  /** Where stylelint runs for a file: the nearest folder above it with a package.json, else the file's folder. */
  @JvmStatic
  fun findWorkingDirectory(file: VirtualFile): VirtualFile? =
    generateSequence(file.parent) { it.parent }.firstOrNull { it.findChild("package.json") != null } ?: file.parent

  /** The files of the folder that may hold stylelint's configuration. */
  @JvmStatic
  fun getPossibleConfigs(dir: VirtualFile): Collection<VirtualFile> = CONFIG_FILE_NAMES.mapNotNull { dir.findChild(it) }
}
