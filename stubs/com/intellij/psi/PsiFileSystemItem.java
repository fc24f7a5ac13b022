// Stand-in for the IDE platform's PsiFileSystemItem: only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiElement {
  default VirtualFile getVirtualFile() { return null; }
}
