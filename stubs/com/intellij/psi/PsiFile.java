// Stand-in for the IDE platform's PsiFile: only what this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface PsiFile extends PsiFileSystemItem {
  default @NotNull PsiFile getOriginalFile() { return this; }

  default VirtualFile getVirtualFile() { return null; }

  default @NotNull Language getLanguage() { return Language.ANY; }

  default @NotNull String getName() {
    VirtualFile file = getVirtualFile();
    return file == null ? "" : file.getName();
  }
}
