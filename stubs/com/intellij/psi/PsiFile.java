// Stand-in for the IDE platform's PsiFile: only what this project calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public interface PsiFile extends PsiFileSystemItem {
  default @NotNull PsiFile getOriginalFile() { return this; }
}
