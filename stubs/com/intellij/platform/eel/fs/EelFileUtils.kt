// Stand-in for the IDE platform's EelFileUtils: only what this project calls.
package com.intellij.platform.eel.fs

import java.nio.file.Files
import java.nio.file.Path

object EelFileUtils {
  @JvmStatic
  fun deleteRecursively(path: Path) {
    if (!Files.exists(path)) return
    Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
}
