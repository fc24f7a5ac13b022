// Stand-in for the IDE platform's VfsUtil: only what this project calls (and VfsUtilCore's).
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import org.jetbrains.annotations.NotNull;

public final class VfsUtil extends VfsUtilCore {
  public static void saveText(@NotNull VirtualFile file, @NotNull String text) throws IOException {
    Files.writeString(file.toNioPath(), text, file.getCharset());
  }
}
